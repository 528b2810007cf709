package com.daldeza.samy.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on first use and kept in the app's preferences, so it stays the same for as long
 * as the app is installed. No phone identifier is read.
 */
public class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";

	private static String uuid;

	public DeviceUuidFactory(Context context)
	{
		// The lock on the class keeps two threads from each making a different id on first use.
		// Once set, the static value is reused without reading the preferences.
		synchronized (DeviceUuidFactory.class) {
			if (uuid == null) {
				SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
				uuid = prefs.getString(PREFS_DEVICE_ID, null);
				if (uuid == null) {
					uuid = UUID.randomUUID().toString();
					prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
				}
			}
		}
	}

	public String getDeviceUuid()
	{
		return uuid;
	}
}
