/*
 * For each intent it handles, broadcasts STARTED, COMPLETE and STOPPED to receivers of filter, in
 * that order, with no other work between them.
 */
package com.daldeza.samy.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;

public class LocationIntentService extends IntentService {
	private static final String TAG = LocationIntentService.class.getSimpleName();

	public static final String ACTION_STARTED = LocationIntentService.class.getName() + "." + "action.STARTED";
	public static final String ACTION_STOPPED = LocationIntentService.class.getName() + "." + "action.STOPPED";
	public static final String ACTION_PROGRESS = LocationIntentService.class.getName() + "." + "action.PROGRESS";
	public static final String ACTION_COMPLETE = LocationIntentService.class.getName() + "." + "action.COMPLETE";
	public static final String ACTION_RETRY = LocationIntentService.class.getName() + "." + "action.RETRY";
	public static final String ACTION_INCOMPLETE = LocationIntentService.class.getName() + "." + "action.INCOMPLETE";
	
    /**
     * Receivers register with this filter to get all six actions; onHandleIntent never sends
     * PROGRESS, RETRY or INCOMPLETE.
     */
    public static IntentFilter filter = new IntentFilter();

	static {
		filter.addAction(ACTION_STARTED);
		filter.addAction(ACTION_STOPPED);
		filter.addAction(ACTION_COMPLETE);
		filter.addAction(ACTION_INCOMPLETE);
		filter.addAction(ACTION_RETRY);
		filter.addAction(ACTION_PROGRESS);
	}
	
	public LocationIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Intent localIntent = new Intent(ACTION_STARTED);
		sendBroadcast(localIntent);

		localIntent = new Intent(ACTION_COMPLETE);
		sendBroadcast(localIntent);

		localIntent = new Intent(ACTION_STOPPED);
		sendBroadcast(localIntent);

	}

}
