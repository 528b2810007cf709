package com.daldeza.samy.fragments;

import android.os.Bundle;

/**
 * A fragment class for showing a single web page.
 * 
 */
public class SimpleWebContentFragment extends AbstractContentFragment {
	private static final String EXTRA_URL = SimpleWebContentFragment.class
			.getName() + ".extra.URI";

	public static SimpleWebContentFragment newInstance(String url) {
		SimpleWebContentFragment f = new SimpleWebContentFragment();

		Bundle args = new Bundle();
		// prepend http:// when the URL has no http(s) scheme
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		args.putString(EXTRA_URL, url);
		f.setArguments(args);

		return (f);
	}

	@Override
	String getPage() {
		return (getArguments().getString(EXTRA_URL));
	}
}
