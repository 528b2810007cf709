/*
 * Registers the end user with one company on a worker thread and reports the outcome through
 * broadcasts. onHandleIntent sends STARTED, then makes up to three attempts to build a request
 * from the stored user details, the submitted fields and the company id and send it through the
 * sync manager, broadcasting RETRY between failed attempts. On success it unlocks the company's
 * locked vouchers. Otherwise it sends INCOMPLETE with an error, and every path ends with STOPPED.
 */
package com.daldeza.samy.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.daldeza.samy.R;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import java.util.List;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.FieldSubmission;
import net.eldavan.webservice.VoucherDetails;
import net.eldavan.webservice.request.RegisterWithCompanyRequestModel;
import net.eldavan.webservice.response.RegisterWithCompanyResponseModel;

public class RegisterWithCompanyIntentService extends IntentService {
	private static final String TAG = RegisterWithCompanyIntentService.class.getSimpleName();
	
	/**
	 * Each action is the full class name, a dot and the shared suffix, for example the class name
	 * followed by ".action.STARTED".
	 */
	public static final String ACTION_STARTED = RegisterWithCompanyIntentService.class.getName() + "." + ServiceConstants.ACTION_STARTED;
	public static final String ACTION_STOPPED = RegisterWithCompanyIntentService.class.getName() + "." + ServiceConstants.ACTION_STOPPED;
	public static final String ACTION_PROGRESS = RegisterWithCompanyIntentService.class.getName() + "."	+ ServiceConstants.ACTION_PROGRESS;
	public static final String ACTION_COMPLETE = RegisterWithCompanyIntentService.class.getName() + "." + ServiceConstants.ACTION_COMPLETE;
	public static final String ACTION_RETRY = RegisterWithCompanyIntentService.class.getName() + "." + ServiceConstants.ACTION_RETRY;
	public static final String ACTION_INCOMPLETE = RegisterWithCompanyIntentService.class.getName() + "." + ServiceConstants.ACTION_INCOMPLETE;

	/**
	 * Set by initManagers at the start of every attempt, so each retry fetches the managers again
	 * from SamyDataManager.
	 */
	private Sync2Manager sync2Manager;
	private CompanyDetails companyDetails;
	/**
	 * Loaded during an attempt and read after the loop when unlocking; success can only be true
	 * after this has been assigned in the same attempt.
	 */
	private List<VoucherDetails> vouchers;
	
	private SamyDataManager dataManager;
	
	
	public RegisterWithCompanyIntentService() {
		super(TAG);
	}
	
    /**
     * Matches all six actions above, for passing to ServiceHelper.startService or registerReciver.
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
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Attempts stop after three tries or as soon as done is set. done means an answer was
		// obtained or the company id was missing, not that registration succeeded.
		int retries = 0;
		int maxRetries = 3;
		boolean success = false;
		boolean done = false;
		
		Intent outBroadcast = new Intent(ACTION_STARTED);
		sendBroadcast(outBroadcast);
		
		Exception lastException = null;
		String message = "";
		
		while(retries < maxRetries && !done) {
			
			try {
				initManagers();

				// A missing company extra reads as -1. That ends the loop at once without retrying
				// and reports the error_registering_company string.
				Integer id = intent.getIntExtra(CompanyDetails.class.getName(), -1);
				if (id.intValue() == -1) {
					message = getApplicationContext().getString(R.string.error_registering_company);
					done = true;
				}
				else{
					companyDetails = dataManager.getCompanyDetailsById(id);
				
					List<FieldSubmission> submittedFields = intent.
							getParcelableArrayListExtra(FieldSubmission.class.getName());
					
					DatabaseManager databaseManager = SamyDataManager.getDatabaseManager();
					vouchers = databaseManager.getVoucherDetails(companyDetails);
					
					RegisterWithCompanyRequestModel request = new RegisterWithCompanyRequestModel();
					request.updateFrom(dataManager.getEndUserDetails());
					request.setSubmittedFields(submittedFields);
					request.setCompanyId(companyDetails.getId());
					
					// Any exception from here or from the lookups above falls into the catch,
					// leaving done false so the loop tries again.
					RegisterWithCompanyResponseModel response = sync2Manager.RegisterWithCompany(request);
					
					success = response.isSuccess();
					message = response.getMessage();
					done = true;
				}
			} catch (Exception ex) {
				Log.e(TAG,"Error RegisterWithCompany", ex);
				lastException = ex;
				
				// Waits two seconds before the next attempt; an interrupt only cuts the wait
				// short.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException ex1) {}
			} finally {
				// Counted in finally, so both failed and answered attempts use up a try. RETRY
				// carries the count so far: three failures send it with 1 and then 2, and not
				// after the third, because the loop is ending.
				retries++;

				if (retries < maxRetries && !done) {
					outBroadcast = new Intent(ACTION_RETRY);
					outBroadcast.putExtra("com.daldeza.samy.extra.RETRY_VALUE", retries);
					sendBroadcast(outBroadcast);
				}
			}
		}
		
		if (success) {
			outBroadcast = new Intent(ACTION_COMPLETE);
			sendBroadcast(outBroadcast);
			DatabaseManager databaseManager = SamyDataManager.getDatabaseManager();
			// Unlock the company's vouchers now that registration succeeded
			for(VoucherDetails v : vouchers){
				if(v.isLocked()){
					v.setLocked(false);
					databaseManager.updateVoucherDetails(v);
				}
			}
		}else if (done) {
			outBroadcast = new Intent(ACTION_INCOMPLETE);
			// The key equals ServiceConstants.EXTRA_ERROR. Here it holds the server's message or
			// the missing-id text.
			outBroadcast.putExtra("com.daldeza.samy.extra.ERROR", message);
			sendBroadcast(outBroadcast);
		} else {
			outBroadcast = new Intent(ACTION_INCOMPLETE);
			// Reached only when all three attempts threw. The extra holds the last exception as a
			// Serializable rather than as a string.
			outBroadcast.putExtra("com.daldeza.samy.extra.ERROR", lastException);
			sendBroadcast(outBroadcast);
		}
		
		// Sent on every path, after the result broadcast.
		outBroadcast = new Intent(ACTION_STOPPED);
		sendBroadcast(outBroadcast);
	}
	
	/**
	 * Must run before dataManager or sync2Manager is used. onHandleIntent calls it inside the try,
	 * so a failure here also counts as a retryable attempt.
	 */
	protected void initManagers(){
		dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
		sync2Manager = SamyDataManager.getSync2Manager();
		
	}
}
