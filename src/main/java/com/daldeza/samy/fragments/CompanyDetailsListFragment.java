/*
 * Thin subclass of AbstractCompanyDetailsListFragment: newInstance stores the bundle as arguments,
 * long clicks on list items are refused, and onResume adds only a log line after the parent's
 * resume.
 */
package com.daldeza.samy.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

public class CompanyDetailsListFragment extends AbstractCompanyDetailsListFragment {
    private static final String TAG = CompanyDetailsListFragment.class.getSimpleName();
    
	public static CompanyDetailsListFragment newInstance(Bundle bundle) {
	    CompanyDetailsListFragment frag = new CompanyDetailsListFragment();
		frag.setArguments(bundle);
		return frag;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		//Long clicks are not handled in this details list
		Log.d(TAG, "onItemLongClick - do nothing please");
		// Returning false tells the list that the long click was not consumed.
		return false;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "resumed the details fragment");
    }
}
