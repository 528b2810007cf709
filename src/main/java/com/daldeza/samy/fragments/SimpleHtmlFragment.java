/*
 * Shows an HTML string from the fragment arguments in a WebView with zoom, DOM storage and
 * JavaScript turned on. Each onStart either shows the action bar with the given title or hides it,
 * and limits the sliding menu's touch area to the margin. onStop sets the touch area back to full
 * screen and shows the action bar again, so the two calls must stay paired. The back-navigation
 * flag is only stored here for callers to read.
 */
package com.daldeza.samy.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.util.SamyWebViewClient;
import com.slidingmenu.lib.SlidingMenu;

/**
 * A fragment class showing static HTML content
 * 
 */
public class SimpleHtmlFragment extends WebViewFragment {
	private final static String EXTRA_HTML = SimpleWebContentFragment.class
			.getName() + ".extra.HTML";
	private final static String EXTRA_SHOW_ACTIONBAR = SimpleWebContentFragment.class
			.getName() + ".extra.SHOW_ACTIONBAR";
	private final static String EXTRA_ACTIONBAR_TITLE = SimpleWebContentFragment.class
			.getName() + ".extra.ACTIONBAR_TITLE";

	private boolean backNavigationDisabled = false;

	public static SimpleHtmlFragment newInstance(String html) {
		SimpleHtmlFragment f = new SimpleHtmlFragment();

		Bundle args = new Bundle();
		args.putString(EXTRA_HTML, html);
		// This factory stores no title and turns the action bar off, so onStart hides it.
		args.putBoolean(EXTRA_SHOW_ACTIONBAR, false);
		f.setArguments(args);

		return (f);
	}

	public static SimpleHtmlFragment newInstance(String html,
			boolean showActionBar, String title) {
		SimpleHtmlFragment f = new SimpleHtmlFragment();

		Bundle args = new Bundle();
		args.putString(EXTRA_HTML, html);
		args.putBoolean(EXTRA_SHOW_ACTIONBAR, showActionBar);
		args.putString(EXTRA_ACTIONBAR_TITLE, title);

		f.setArguments(args);

		return (f);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The instance is retained across configuration changes. The action bar and sliding menu
		// setup below runs at each start, as onStop undoes it.
		setRetainInstance(true);
		// When the fragment has no arguments, the action bar is hidden.
		if (getArguments() != null && getArguments().getBoolean(EXTRA_SHOW_ACTIONBAR)) {
			getSherlockActivity().getSupportActionBar().setTitle(
					getArguments().getString(EXTRA_ACTIONBAR_TITLE));
			getSherlockActivity().getSupportActionBar().show();
		} else {
			getSherlockActivity().getSupportActionBar().hide();
		}
		// The sliding menu can be null; the touch mode is changed only when it exists.
		if (((SamyMainActivity) getSherlockActivity()).getSlidingMenu() != null) {
			((SamyMainActivity) getSherlockActivity()).getSlidingMenu()
					.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		}
	}

	public boolean isBackNavigationDisabled() {
		return backNavigationDisabled;
	}

	public void setBackNavigationDisabled(boolean backNavigationDisabled) {
		this.backNavigationDisabled = backNavigationDisabled;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The parent call creates the WebView, so getWebView can only be used after it.
		View result = super.onCreateView(inflater, container, savedInstanceState);

		getWebView().getSettings().setSupportZoom(true);
		
		getWebView().setWebViewClient(new SamyWebViewClient(getActivity()));
		
		getWebView().getSettings().setDomStorageEnabled(true);
		getWebView().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		// 1024 * 1024 * 8 = 8388608 bytes, which is 8 MiB of app cache.
		getWebView().getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
		getWebView().loadDataWithBaseURL("samy://",
				getArguments().getString(EXTRA_HTML), "text/html", "utf-8", "");
		getWebView().getSettings().setJavaScriptEnabled(true);
		return result;
	}

	@Override
	public void onStop() {
		super.onStop();

		if (((SamyMainActivity) getSherlockActivity()).getSlidingMenu() != null) {
			((SamyMainActivity) getSherlockActivity()).getSlidingMenu()
					.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}

		// Shows the action bar again, including when onStart had hidden it.
		getSherlockActivity().getSupportActionBar().show();
	}
}
