/*
 * Shows the offers of one company and starts a download of that company's voucher details each
 * time the fragment resumes. The company id comes from the arguments. The OfferListAdapter is
 * built once with that id, becomes the list adapter and handles item clicks.
 */
package com.daldeza.samy.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldeza.samy.R;
import com.daldeza.samy.adapters.OfferListAdapter;
import com.daldeza.samy.service.DownloadVoucherDetailsIntentService;

import net.eldavan.webservice.CompanyDetails;

public class OfferListFragment extends SamyBaseListFragment {
	private static final String TAG = OfferListFragment.class.getSimpleName();
	private View view;
	private int companyId;
	private OfferListAdapter adapter = null;

	public static OfferListFragment newInstance(Bundle bundle) {
		OfferListFragment frag = new OfferListFragment();
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and detached from its old parent before being returned again.
		if (view == null) {
			view = inflater.inflate(R.layout.offers_list, container, false);
		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}

		return view;
	}



	public void readArguments() {
		if (getArguments() != null) {
			Bundle b = getArguments();
			// The id is read only while none is set, so the first positive value is kept across
			// calls.
			if (companyId <= 0) {
				companyId = b.getInt(CompanyDetails.class.getName());
			}
		}	
	}

	@Override
	public void onResume() {

		super.onResume();
    	getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.offers));		
		Log.e(TAG, "Start offer Download service!!!");
    	Intent downloadVoucherDetailsIntent = new Intent(getSherlockActivity(), DownloadVoucherDetailsIntentService.class);
		// The company id travels under the same key it was read from; it is 0 when there were no
		// arguments.
		downloadVoucherDetailsIntent.putExtra(CompanyDetails.class.getName(), companyId);
		getSherlockActivity().startService(downloadVoucherDetailsIntent); 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(false);
		readArguments();	
		try {
			// An existing adapter is reused instead of being rebuilt.
			if (adapter == null) {
				adapter = new OfferListAdapter(getSherlockActivity(), companyId);
			}
			setListAdapter(adapter);
			getListView().setOnItemClickListener(adapter);
		} catch(Exception ex) {
			Log.e(TAG, "Unable to create Fragment: " + ex.getMessage(), ex);
		}
	}

}
