// Stand-in for Google Maps Android API v2's com.google.android.gms.maps.GoogleMap (outside library): it draws
// no map tiles; it keeps the markers, camera and listeners it is given and shows markers' info windows.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private FrameLayout view;
	private View infoWindow;
	private CameraPosition camera;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled = false;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnCameraChangeListener onCameraChangeListener;

	GoogleMap() {
	}

	/** The view the map draws in, given by its SupportMapFragment. */
	void setView(FrameLayout view) {
		this.view = view;
		infoWindow = null;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	/**
	 * This is only stored, whereas the library draws the my-location dot and button.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	/** Moves the camera; the camera-change listener set when the move has been drawn is told of it. */
	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(camera);
				}
			}
		});
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new MapMarker(options);
		markers.add(marker);
		return marker;
	}

	/** Removes every marker and the open info window. */
	public void clear() {
		markers.clear();
		hideInfoWindow();
	}

	private void hideInfoWindow() {
		if (infoWindow != null) {
			view.removeView(infoWindow);
			infoWindow = null;
		}
	}

	/** A marker of this map; its info window comes from the adapter, or shows title and snippet. */
	private class MapMarker extends Marker {
		MapMarker(MarkerOptions options) {
			super(options);
		}

		@Override
		public void showInfoWindow() {
			if (!markers.contains(this)) {
				return;
			}
			hideInfoWindow();
			View window = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(this) : null;
			if (window == null) {
				View contents = infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(this) : null;
				if (contents == null) {
					TextView text = new TextView(view.getContext());
					text.setText(getSnippet() != null ? getTitle() + "\n" + getSnippet() : getTitle());
					contents = text;
				}
				FrameLayout frame = new FrameLayout(view.getContext());
				frame.setBackgroundColor(Color.WHITE);
				frame.addView(contents);
				window = frame;
			}
			window.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onInfoWindowClickListener != null) {
						onInfoWindowClickListener.onInfoWindowClick(MapMarker.this);
					}
				}
			});
			infoWindow = window;
			// The window is centred in the view here, while the library places it above the
			// marker.
			view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}
}
