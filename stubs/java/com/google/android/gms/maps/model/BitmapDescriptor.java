// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.BitmapDescriptor (outside library).
package com.google.android.gms.maps.model;

/** A marker image: here the default marker pin in a given hue. */
public final class BitmapDescriptor {
	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
