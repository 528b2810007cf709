package com.daldeza.samy.fragments;

import android.os.Bundle;

/**
 * Displays a list of Companies that a user has subscribed to
 *
 */
public class MyCompaniesListFragment extends AbstractCompanyDetailsListFragment {
	
	public static MyCompaniesListFragment newInstance(Bundle bundle) {
		MyCompaniesListFragment frag = new MyCompaniesListFragment();
		frag.setArguments(bundle);
		// mySamy makes the inherited list show only the companies the user has subscribed to.
		frag.mySamy = true;
		return frag;
	}
}
