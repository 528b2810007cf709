/*
 * The fragment builds its adapter for a company id taken from the arguments and listens to the
 * alerts service only while it is in the foreground. The receiver is registered in
 * onActivityCreated and onResume and removed in onPause, and the null check on alertsReceiver
 * keeps at most one registered at a time. When the service reports completion, the receiver tells
 * the shared loader manager that the new-offer alert list data changed. The inflated view is kept
 * in a field and reused when the view is created again.
 */
package com.daldeza.samy.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldeza.samy.R;
import com.daldeza.samy.adapters.NewOffersListAdapter;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.receivers.SamyBroadcastReceiver;
import com.daldeza.samy.service.AlertsIntentService;
import com.daldeza.samy.service.ServiceHelper;

import net.eldavan.webservice.CompanyDetails;

/**
 * List fragment showing the alerts of new offers. Clicks and long clicks are handled by the
 * adapter, which also owns loader 1010.
 */
public class NewOffersListFragment extends SamyBaseListFragment {
	private static final String TAG = NewOffersListFragment.class.getSimpleName();
	private NewOffersListAdapter adapter;
	private View view;
	/**
	 * This starts at 0 and keeps its last value when the arguments are null.
	 */
	private int companyId;
	private AlertsReceiver alertsReceiver;

	public static NewOffersListFragment newInstance(Bundle bundle) {
		NewOffersListFragment frag = new NewOffersListFragment();
		frag.setArguments(bundle);
		return frag;
	}

	/**
	 * Repeat calls, such as onActivityCreated followed by the first onResume, register only one
	 * receiver.
	 */
	private void registerReceivers() {
		if (alertsReceiver == null) {
			alertsReceiver = new AlertsReceiver();
			ServiceHelper.getInstance(getSherlockActivity()).registerReciver(alertsReceiver, AlertsIntentService.filter);
		}
	}

	/**
	 * An IllegalStateException from unregistering is logged and ignored, and the field is cleared
	 * either way, so the next registerReceivers makes and registers a new receiver.
	 */
	private void unregisterReceivers() {
		if (alertsReceiver != null) {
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
		// The inflated view is kept across view recreation and detached from an old parent first.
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
		// This runs after onCreateView, so the list view exists when the adapter's listeners are
		// set.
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
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.alerts_new_offers));
	}

	/**
	 * The bundle may be null; a companyId of 0 or less shows the new offers of every company.
	 */
	public void readArguments() {
		Bundle b = getArguments();
		if (b != null) {
			// The key is the CompanyDetails class name; a missing key gives 0.
			companyId = b.getInt(CompanyDetails.class.getName(), 0);
		}
	}

	/**
	 * Each call builds a new adapter and replaces the list's adapter and click listeners.
	 */
	public void initializeAdapter() {
		// The arguments are read first so that the adapter is built with the id from the current
		// arguments.
		readArguments();
		adapter = new NewOffersListAdapter(getActivity(), companyId);
		setListAdapter(adapter);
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
			// The loader constant picks the new-offer alert list, and the receiver's own class
			// goes along as the second argument.
			SamyLoaderManager.getInstance(context).notifyDataChanged(SamyLoaderConstants.LOADER_ALERT_NEW_OFFER_LIST, getClass());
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
}
