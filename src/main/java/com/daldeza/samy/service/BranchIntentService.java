/*
 * Fetches the branches of one company near a given position on a worker thread and reports the
 * outcome with plain broadcasts. onStartCommand announces STARTED for each start request, then
 * onHandleIntent looks up the company by the id extra and asks the data manager for branches
 * within DISTANCE_DEAULT_KM. It then sends COMPLETE or INCOMPLETE, and STOPPED at the end.
 */
package com.daldeza.samy.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.Date;
import java.util.List;

import net.eldavan.webservice.Branch;
import net.eldavan.webservice.CompanyDetails;

public class BranchIntentService extends IntentService {
	private static final String TAG = BranchIntentService.class.getSimpleName();

	public static final String ACTION_STARTED = BranchIntentService.class.getName() + "." + "action.STARTED";
	public static final String ACTION_STOPPED = BranchIntentService.class.getName() + "." + "action.STOPPED";
	public static final String ACTION_PROGRESS = BranchIntentService.class.getName() + "." + "action.PROGRESS";
	public static final String ACTION_COMPLETE = BranchIntentService.class.getName() + "." + "action.COMPLETE";
	public static final String ACTION_RETRY = BranchIntentService.class.getName() + "." + "action.RETRY";
	public static final String ACTION_INCOMPLETE = BranchIntentService.class.getName() + "." + "action.INCOMPLETE";

	/**
	 * Search radius passed to getBranches on every request.
	 */
	public static final Integer DISTANCE_DEAULT_KM = 100;
	
	/**
	 * Covers all six actions for receivers that follow this service; unlike
	 * BootstrapIntentService's filter, it sets no priority.
	 */
	public static IntentFilter filter = new IntentFilter();

	private SamyDataManager dataManager;
	private DatabaseManager databaseManager;

	static {
		filter.addAction(ACTION_STARTED);
		filter.addAction(ACTION_STOPPED);
		filter.addAction(ACTION_COMPLETE);
		filter.addAction(ACTION_INCOMPLETE);
		filter.addAction(ACTION_RETRY);
		filter.addAction(ACTION_PROGRESS);
	}

	public BranchIntentService() {
		super(TAG);
	}

	protected void initManagers() {
		this.dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
		this.databaseManager = SamyDataManager.getDatabaseManager();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The superclass queues the intent for the worker thread; STARTED is sent here, on the
		// main thread, once per start request.
		int result = super.onStartCommand(intent, flags, startId);
		final Intent startedIntent = new Intent(ACTION_STARTED);
		sendBroadcast(startedIntent);
		return result;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// A missing or non-positive id throws, and the catch turns that into INCOMPLETE
			// carrying the exception.
			int companyId = intent.getIntExtra(CompanyDetails.class.getName(), -1);
			Double lat = intent.getDoubleExtra("latitude", -1);
			Double lon = intent.getDoubleExtra("longitude", -1);
			// The location is never null here; when either coordinate is missing it keeps the
			// default position of a new Location.
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			if (lat != -1.0 && lon != -1.0) {
				loc.setLatitude(lat);
				loc.setLongitude(lon);
			}
			Date now = new Date();

			if (companyId > 0) {
				initManagers();
				int range = DISTANCE_DEAULT_KM;
				
				List<Branch> branches = dataManager.getBranches(databaseManager.getCompanyDetailsById(companyId), loc, now, range);
				// A null branch list sends neither COMPLETE nor INCOMPLETE, only the STOPPED that
				// follows.
				if (branches != null) {
					Log.d(TAG, "SUCCESS BRANCHES: "+branches.size());
					final Intent completeIntent = new Intent(ACTION_COMPLETE);
					sendBroadcast(completeIntent);
				}
			} else {
				throw new IllegalArgumentException("Invalid CompanyDetails ID");
			}
		} catch (Exception ex) {
			Intent incompleteIntent = new Intent(ACTION_INCOMPLETE);
			incompleteIntent.putExtra("com.daldeza.samy.extra.ERROR", ex);
			sendBroadcast(incompleteIntent);
		}
		// STOPPED is sent after every handled intent, whatever the outcome.
		Intent stoppedIntent = new Intent(ACTION_STOPPED);
		sendBroadcast(stoppedIntent);
	}
}
