// Stand-in for Google Play services' com.google.android.gms.location.LocationClient (outside library),
// as on a device where Play services are installed: connecting always succeeds.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connecting = false;
	private boolean connected = false;
	private final List<android.location.LocationListener> updates = new ArrayList<android.location.LocationListener>();

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	/** Connects in the background; onConnected follows on the main looper. Does nothing while connected or connecting. */
	public void connect() {
		if (connected || connecting) {
			return;
		}
		connecting = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// a disconnect() before this ran cancels the connection
				if (connecting) {
					connecting = false;
					connected = true;
					callbacks.onConnected(null);
				}
			}
		});
	}

	public void disconnect() {
		connecting = false;
		connected = false;
		for (android.location.LocationListener update : updates) {
			locationManager.removeUpdates(update);
		}
		updates.clear();
	}

	/** Hands each fix of the device's location providers on to the listener, on the main looper, until disconnect(). */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		// This works without connect() and ignores the request, passing on only fixes something
		// else asked for; the library throws when not connected and applies the request.
		android.location.LocationListener update = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		updates.add(update);
		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, update, Looper.getMainLooper());
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/** The newest last known location among the device's location providers, or null when there is none. */
	public Location getLastLocation() {
		Location best = null;
		for (String provider : locationManager.getAllProviders()) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		return best;
	}
}
