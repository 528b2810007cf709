/*
 * For each intent it handles, reports a region change run to receivers of filter as a fixed
 * sequence of broadcasts: STARTED, PROGRESS with a value of 10, then COMPLETE or INCOMPLETE, then
 * STOPPED.
 */
package com.daldeza.samy.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;

public class RegionChangeIntentService extends IntentService {
	private static final String TAG = RegionChangeIntentService.class.getSimpleName();

	public static final String ACTION_STARTED = RegionChangeIntentService.class.getName() + "." + "action.STARTED";
	public static final String ACTION_STOPPED = RegionChangeIntentService.class.getName() + "." + "action.STOPPED";
	public static final String ACTION_PROGRESS = RegionChangeIntentService.class.getName() + "." + "action.PROGRESS";
	public static final String ACTION_COMPLETE = RegionChangeIntentService.class.getName() + "." + "action.COMPLETE";
	public static final String ACTION_RETRY = RegionChangeIntentService.class.getName() + "." + "action.RETRY";
	public static final String ACTION_INCOMPLETE = RegionChangeIntentService.class.getName() + "." + "action.INCOMPLETE";
	
    /**
     * Receivers register with this filter to get all six actions; RETRY is declared but never sent
     * here.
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
	
	public RegionChangeIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Intent localIntent = new Intent(ACTION_STARTED);
		sendBroadcast(localIntent);

		localIntent = new Intent(ACTION_PROGRESS);
		// Receivers read the progress from this extra key as an int.
		localIntent.putExtra("com.daldeza.samy.extra.PROGRESS_VALUE", 10);
		sendBroadcast(localIntent);

		// success is set to true and never changed, so the COMPLETE branch is the one taken.
		boolean success = true;

		if (success) {
			localIntent = new Intent(ACTION_COMPLETE);
			sendBroadcast(localIntent);
		} else {
			localIntent = new Intent(ACTION_INCOMPLETE);
			sendBroadcast(localIntent);
		}

		// STOPPED is sent after either outcome, so receivers can treat it as the end of the run.
		localIntent = new Intent(ACTION_STOPPED);
		sendBroadcast(localIntent);

	}

}
