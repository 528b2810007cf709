package com.daldeza.samy.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web pages stay in the WebView; tel:, mailto: and other app links go to the app that handles
 * them; links to the local base URLs (samy:, fake:) are ignored.
 */
public class SamyWebViewClient extends WebViewClient {

	private static final String TAG = SamyWebViewClient.class.getSimpleName();

	private final Activity activity;

	public SamyWebViewClient(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// Returning false lets the WebView load http and https pages itself. The prefixes are
		// matched case-sensitively.
		if (url.startsWith("http:") || url.startsWith("https:")) {
			return false;
		}
		// Returning true without an intent makes links to the local base URLs do nothing.
		if (url.startsWith("samy:") || url.startsWith("fake:")) {
			return true;
		}
		String action = Intent.ACTION_VIEW;
		if (url.startsWith("tel:")) {
			action = Intent.ACTION_DIAL;
		} else if (url.startsWith("mailto:")) {
			action = Intent.ACTION_SENDTO;
		}
		// A scheme no app handles is only logged; returning true still keeps the WebView from
		// loading it.
		try {
			activity.startActivity(new Intent(action, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No activity for " + url);
		}
		return true;
	}
}
