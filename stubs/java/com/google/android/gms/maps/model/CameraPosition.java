// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.CameraPosition (outside library).
package com.google.android.gms.maps.model;

/** Where the map's camera points. */
public final class CameraPosition {
	public final LatLng target;

	public CameraPosition(LatLng target) {
		this.target = target;
	}
}
