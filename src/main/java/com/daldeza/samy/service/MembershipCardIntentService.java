/*
 * Loads the membership cards of a company, given by id in the intent, through SamyDataManager, and
 * reports the run to receivers of filter. STARTED is broadcast from onStartCommand on the main
 * thread for each start request. The worker then broadcasts COMPLETE or INCOMPLETE, and finally
 * STOPPED, for each intent it handles. With several starts queued, receivers can get several
 * STARTED broadcasts before the first COMPLETE.
 */
package com.daldeza.samy.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.List;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.MembershipCardDetails;

public class MembershipCardIntentService extends IntentService {
	private static final String TAG = MembershipCardIntentService.class.getSimpleName();

	public static final String ACTION_STARTED = MembershipCardIntentService.class.getName() + "." + "action.STARTED";
	public static final String ACTION_STOPPED = MembershipCardIntentService.class.getName() + "." + "action.STOPPED";
	public static final String ACTION_PROGRESS = MembershipCardIntentService.class.getName() + "." + "action.PROGRESS";
	public static final String ACTION_COMPLETE = MembershipCardIntentService.class.getName() + "." + "action.COMPLETE";
	public static final String ACTION_RETRY = MembershipCardIntentService.class.getName() + "." + "action.RETRY";
	public static final String ACTION_INCOMPLETE = MembershipCardIntentService.class.getName() + "." + "action.INCOMPLETE";
	
    public static IntentFilter filter = new IntentFilter();

	static {
		filter.addAction(ACTION_STARTED);
		filter.addAction(ACTION_STOPPED);
		filter.addAction(ACTION_COMPLETE);
		filter.addAction(ACTION_INCOMPLETE);
		filter.addAction(ACTION_RETRY);
		filter.addAction(ACTION_PROGRESS);
	}
	
    private SamyDataManager dataManager;
	private DatabaseManager databaseManager;
    
	/**
	 * Both managers are fetched again on every call, after the company id has been checked.
	 */
	protected void initManagers() {
		dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
		databaseManager = SamyDataManager.getDatabaseManager();
	}

    public MembershipCardIntentService() {
		super(TAG);
	}

	@Override
    	public int onStartCommand(Intent intent, int flags, int startId) {
		// super queues the intent for the worker thread first; STARTED goes out right after,
		// before the work begins.
		int result = super.onStartCommand(intent, flags, startId);
        Intent localIntent = new Intent(ACTION_STARTED);
		sendBroadcast(localIntent);
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Download card
        try {
        	// A missing extra defaults to -1, and any id that is not positive throws, so the catch
        	// sends INCOMPLETE.
        	int companyId = intent.getIntExtra(CompanyDetails.class.getName(), -1);
        	if (companyId <= 0) {
        		throw new IllegalArgumentException("Invalid CompanyDetails ID");
        	}
        	initManagers();
        	CompanyDetails companyDetails = databaseManager.getCompanyDetailsById(companyId);
			List<MembershipCardDetails> membershipCards = dataManager.getMembershipCards(companyDetails);
			// A null card list is only logged; COMPLETE is still sent.
			if (membershipCards == null) {
				Log.i(TAG, "No membershipcards");
			}
            Intent localIntent = new Intent(ACTION_COMPLETE);
            sendBroadcast(localIntent);
        } catch (Exception ex) {
        	Intent localIntent = new Intent(ACTION_INCOMPLETE);
        	// The exception itself travels in the broadcast as a Serializable extra.
        	localIntent.putExtra("com.daldeza.samy.extra.ERROR", ex);
            sendBroadcast(localIntent);
        }
		// Runs after either outcome, so STOPPED always follows COMPLETE or INCOMPLETE.
		Intent localIntent = new Intent(ACTION_STOPPED);
		sendBroadcast(localIntent);
	}
}
