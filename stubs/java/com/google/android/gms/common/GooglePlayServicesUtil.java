// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (outside library),
// as on a device where Play services are installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** Play services are present on this device. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** A dialog telling the user about the error; null when there is none. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		// Any nonzero code gets a plain message here, while the library's dialog leads the user to
		// the Play Store or settings.
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	/** The stand-in carries no licence texts of its own, so there is none to give (null). */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return null;
	}
}
