// Stand-in for Google Analytics for Android v2's com.google.analytics.tracking.android.Log (outside library):
// it logs nothing.
package com.google.analytics.tracking.android;

public class Log {

	private Log() {
	}

	public static void e(String message) {
	}
}
