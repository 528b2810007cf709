// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.CameraUpdate (outside library).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: the point the camera is to centre on. */
public final class CameraUpdate {
	final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}
}
