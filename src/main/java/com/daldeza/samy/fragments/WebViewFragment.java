package com.daldeza.samy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * A fragment whose whole view is one WebView, built in code. Subclasses call super.onCreateView
 * and then work on getWebView().
 */
public class WebViewFragment extends SamyBaseFragment {
	private WebView mWebView;
	private boolean mIsWebViewAvailable;

	public WebViewFragment() {
	}

	/**
	 * A WebView left from an earlier view (retained instance) is destroyed and a new one made.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mWebView != null) {
			mWebView.destroy();
		}
		mWebView = new WebView(getActivity());
		mIsWebViewAvailable = true;
		return mWebView;
	}

	/**
	 * onPause and onResume use mWebView without a null check, so they rely on onCreateView having
	 * run.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	/**
	 * Resumed before super.onResume, the reverse of the pause order.
	 */
	@Override
	public void onResume() {
		mWebView.onResume();
		super.onResume();
	}

	/**
	 * The WebView is kept until onDestroy; only getWebView stops returning it.
	 */
	@Override
	public void onDestroyView() {
		mIsWebViewAvailable = false;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (mWebView != null) {
			mWebView.destroy();
			mWebView = null;
		}
		super.onDestroy();
	}

	/**
	 * null between onDestroyView and the next onCreateView.
	 */
	public WebView getWebView() {
		return mIsWebViewAvailable ? mWebView : null;
	}
}
