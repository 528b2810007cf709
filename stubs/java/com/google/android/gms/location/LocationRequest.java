// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (outside library):
// only create(), with the library's defaults left to LocationClient.
package com.google.android.gms.location;

public class LocationRequest {

	public static LocationRequest create() {
		return new LocationRequest();
	}
}
