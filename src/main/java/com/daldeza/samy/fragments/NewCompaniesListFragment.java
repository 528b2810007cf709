/*
 * The fragment builds its adapter once the activity exists and listens to the alerts service only
 * while it is in the foreground. The receiver is registered in onActivityCreated and onResume and
 * removed in onPause, and the null check on alertsReceiver keeps at most one registered at a time.
 * When the service reports completion, the receiver tells the shared loader manager that the
 * new-company alert list data changed. The inflated view is kept in a field and reused when the
 * view is created again.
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
import com.daldeza.samy.adapters.NewCompaniesListAdapter;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.receivers.SamyBroadcastReceiver;
import com.daldeza.samy.service.AlertsIntentService;
import com.daldeza.samy.service.ServiceHelper;

/**
 * List fragment showing the alerts of new companies. Clicks and long clicks are handled by the
 * adapter, which also owns loader 1009.
 */
public class NewCompaniesListFragment extends SamyBaseListFragment {
	private static final String TAG = NewCompaniesListFragment.class.getSimpleName();
	private NewCompaniesListAdapter adapter;
	private View view;
	private AlertsReceiver alertsReceiver;

	public static NewCompaniesListFragment newInstance(Bundle bundle) {
		NewCompaniesListFragment frag = new NewCompaniesListFragment();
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
		// This runs after onCreateView, so the list view that the adapter's listeners attach to
		// already exists.
		initializeAdapter();
		registerReceivers();
	}

	@Override
	public void onPause() {
		super.onPause();
		// While the fragment is paused no receiver is registered, so a completion broadcast in
		// that time triggers no data-change notice.
		unregisterReceivers();
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceivers();
		getSherlockActivity().getSupportActionBar().setTitle(getResources().getString(R.string.alerts_new_companies));
	}

	/**
	 * Each call builds a new adapter and replaces the list's adapter and click listeners.
	 */
	public void initializeAdapter() {
		adapter = new NewCompaniesListAdapter(getActivity());
		setListAdapter(adapter);
		getListView().setOnItemClickListener(adapter);
		getListView().setOnItemLongClickListener(adapter);
	}

	/**
	 * Only onComplete does more than log; the superclass is given the alerts service class name.
	 */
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
			// The loader constant picks the new-company alert list, and the receiver's own class
			// goes along as the second argument.
			SamyLoaderManager.getInstance(context).notifyDataChanged(SamyLoaderConstants.LOADER_ALERT_NEW_COMPANY_LIST, getClass());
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
