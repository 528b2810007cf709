// Stand-in for the Millennial Media SDK's com.millennialmedia.android.MMSDK (outside library): it tracks nothing.
package com.millennialmedia.android;

import android.content.Context;

public class MMSDK {

	private MMSDK() {
	}

	public static void trackConversion(Context context, String goalId) {
	}
}
