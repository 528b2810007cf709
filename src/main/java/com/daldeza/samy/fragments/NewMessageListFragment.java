/*
 * Shows a list of alert messages, optionally limited to one company, and rebuilds its adapter when
 * alert data changes. onActivityCreated reads the company id from the arguments, builds a
 * NewMessagesListAdapter and registers an AlertsReceiver. onPause unregisters the receiver and
 * onResume registers it again. When the alerts service reports completion, the receiver notifies
 * the alert-details loader id through SamyLoaderManager, and onLoadFinished answers by building a
 * fresh adapter.
 */
package com.daldeza.samy.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldeza.samy.R;
import com.daldeza.samy.adapters.NewMessagesListAdapter;
import com.daldeza.samy.loaders.AlertDetailsLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.receivers.SamyBroadcastReceiver;
import com.daldeza.samy.service.AlertsIntentService;
import com.daldeza.samy.service.ServiceHelper;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.AlertDetails;
import net.eldavan.webservice.CompanyDetails;

public class NewMessageListFragment extends SamyBaseListFragment implements LoaderManager.LoaderCallbacks<List<AlertDetails>>{
	private static final String TAG = NewMessageListFragment.class.getSimpleName();
	List<AlertDetails> newCompanyDetails = new ArrayList<AlertDetails>();
	List<AlertDetails> newOfferDetails = new ArrayList<AlertDetails>();
	List<AlertDetails> messageDetails = new ArrayList<AlertDetails>();
	private NewMessagesListAdapter adapter;
	private View view;
	private int companyId;
	/**
	 * Null means no receiver is registered; registerReceivers and unregisterReceivers use this
	 * field as their flag.
	 */
	private AlertsReceiver alertsReceiver;

	public static NewMessageListFragment newInstance(Bundle bundle) {
		NewMessageListFragment frag = new NewMessageListFragment();
		frag.setArguments(bundle);
		return frag;
	}

	private void registerReceivers() {
		// onActivityCreated and onResume both call this on first display, so the null check stops
		// a second registration.
		if (alertsReceiver == null) {
			alertsReceiver = new AlertsReceiver();
			ServiceHelper.getInstance(getSherlockActivity()).registerReciver(alertsReceiver, AlertsIntentService.filter);
		}
	}

	private void unregisterReceivers() {
		if (alertsReceiver != null) {
			// An IllegalStateException from unregistering is only logged. The field is still
			// cleared, so the next register call creates a new receiver.
			try {
				ServiceHelper.getInstance(getSherlockActivity()).unregisterReceiver(alertsReceiver);
			} catch (IllegalStateException ex) {
				Log.w(TAG, "Ignore unregister error");
			}
			alertsReceiver = null;
		}
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls. A reused view is first detached
		// from its old parent, because Android refuses to add a view that already has a parent.
		if (view == null) {
			view = inflater.inflate(R.layout.messages_list, container, false);
		} else if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		return view;	
	}	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initializeAdapter();
		registerReceivers();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		unregisterReceivers();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		registerReceivers();
    	getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.messages));		
	}
		

	public void readArguments() {
		Bundle b = getArguments();
		if (b != null) {
			// Bundle.getInt returns 0 when the key is absent, so companyId stays 0 and the
			// unscoped adapter is used.
			companyId = b.getInt(CompanyDetails.class.getName());
		}	
	}
	
	public void initializeAdapter() {
		readArguments();
		// Only a positive id selects the company-scoped adapter. For example, id 12 looks up
		// company 12 and passes its details to the adapter.
		if (companyId > 0) {
			CompanyDetails cd = SamyDataManager.getDatabaseManager().getCompanyDetailsById(companyId);
			adapter = new NewMessagesListAdapter(getActivity(), cd);
		} else { 
			adapter = new NewMessagesListAdapter(getActivity());
		}
		setListAdapter(adapter);
		// The adapter itself handles both normal clicks and long clicks on rows.
		getListView().setOnItemClickListener(adapter);
		getListView().setOnItemLongClickListener(adapter);		
	}	
	
	class AlertsReceiver extends SamyBroadcastReceiver {

		public AlertsReceiver() {
			super(AlertsIntentService.class.getName());
		}

		@Override
		protected void onStarted(Context context, Intent returnIntent) {
			Log.e(getClass().getSimpleName(), "onStarted");
		}

		@Override
		protected void onProgress(Context context, Intent returnIntent) {
			Log.e(getClass().getSimpleName(), "onProgress");
		}

		@Override
		protected void onRetry(Context context, Intent returnIntent) {
			Log.e(getClass().getSimpleName(), "onRetry");
		}

		@Override
		protected void onComplete(Context context, Intent returnIntent) {
			Log.e(getClass().getSimpleName(), "onComplete");
			// The receiver's own class is passed as the source of the change notification.
			SamyLoaderManager.getInstance(context).notifyDataChanged(SamyLoaderConstants.LOADER_ALERT_DETAILS_LIST, getClass());
		}

		@Override
		protected void onIncomplete(Context context, Intent returnIntent) {
			Log.e(getClass().getSimpleName(), "onIncomplete");
		}

		@Override
		protected void onStopped(Context context, Intent returnIntent) {
			Log.e(getClass().getSimpleName(), "onStopped");
		}
	}
	
	/**
	 * Loaders
	 */

	public Loader<List<AlertDetails>> onCreateLoader(int loaderId, Bundle data) {
		Log.w(TAG, "onCreateLoader");
		// forceLoad starts loading at once instead of waiting for the loader to be started.
		AlertDetailsLoader loader = new AlertDetailsLoader(getSherlockActivity());
		loader.forceLoad();
		return loader;
	}

	public void onLoadFinished(Loader<List<AlertDetails>> loader, List<AlertDetails> data){
		Log.w(TAG, "onLoadFinished");
		// The loaded list is not passed on; initializeAdapter re-reads the arguments and replaces
		// the list's adapter.
		initializeAdapter();
	}

	public void onLoaderReset(Loader<List<AlertDetails>> loader) {
		Log.w(TAG, "Loader Reset: " + loader.getId());
	}
}
