// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.model.Marker (outside library).
package com.google.android.gms.maps.model;

/**
 * A marker placed on a map, made by GoogleMap.addMarker from its options. Equality is identity: the
 * map hands out one instance per marker.
 */
public abstract class Marker {
	private final String title;
	private final String snippet;

	protected Marker(MarkerOptions options) {
		this.title = options.title;
		this.snippet = options.snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Shows this marker's info window on its map. */
	public abstract void showInfoWindow();
}
