// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.SupportMapFragment (outside library).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment showing a map; its view is the FrameLayout the map draws in. */
public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());
		map.setView(view);
		return view;
	}

	/**
	 * This is never null here; the library returns null until the fragment's view exists.
	 */
	public final GoogleMap getMap() {
		return map;
	}
}
