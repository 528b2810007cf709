package com.daldeza.samy.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.SparseArray;

import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;
import com.daldeza.samy.util.TimerUtil;

import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.CompanySummary;
import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.Setting;
import net.eldavan.webservice.request.CompanyDetailsRequestModel;
import net.eldavan.webservice.response.CompaniesResponseModel;
import net.eldavan.webservice.response.CompanyDetailsResponseModel;

/**
 * Runs one company sync per queued intent on the IntentService worker thread, bracketed by STARTED
 * and STOPPED broadcasts.
 */
public class CompanyDetailsListIntentService extends IntentService {
	
	private static final String want_messages = "want_messages";
	private static final String want_vouchers = "want_vouchers";
	private static final String TAG = CompanyDetailsListIntentService.class.getSimpleName();
	
    /**
     * Broadcast Action: An attempt at downloading the getCompanies list started
     */
	public static final String ACTION_STARTED = CompanyDetailsListIntentService.class.getName() + "." + "action.STARTED"; 

    /**
     * Broadcast Action: No longer downloading the getCompanies list
     */	  
	public static final String ACTION_STOPPED = CompanyDetailsListIntentService.class.getName() + "." + "action.STOPPED"; 

    /**
     * Broadcast Action: The request to downloading the getCompanies list is currently in progress
     */		
	public static final String ACTION_PROGRESS = CompanyDetailsListIntentService.class.getName() + "." + "action.PROGRESS"; 
	
    /**
     * Broadcast Action: Downloading the getCompanies list since the last update is complete
     */	
	public static final String ACTION_COMPLETE = CompanyDetailsListIntentService.class.getName() + "." + "action.COMPLETE"; 

    /**
     * Broadcast Action: Downloading the getCompanies was unsuccessful, do retry
     */		
	public static final String ACTION_RETRY = CompanyDetailsListIntentService.class.getName() + "." + "action.RETRY";   

    /**
     * Broadcast Action: Downloading the getCompanies was unsuccessful
     */  
	public static final String ACTION_INCOMPLETE = CompanyDetailsListIntentService.class.getName() + "." + "action.INCOMPLETE";
	
	/**
	 * Holds every action this service broadcasts, so a receiver registered with it hears the whole
	 * lifecycle, including PROGRESS and RETRY, which this class never sends.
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
	
	public CompanyDetailsListIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e(TAG, "CompanyDetailsSyncServiceBeta() onHandleIntent" + intent.getDataString());

        // STARTED goes out before sync() and STOPPED after it; sync() itself sends COMPLETE or,
        // when it fails, INCOMPLETE, so listeners see STARTED, COMPLETE or INCOMPLETE, then STOPPED.
        Intent responseIntent = new Intent(ACTION_STARTED);
        sendBroadcast(responseIntent);
		sync();
        responseIntent = new Intent(ACTION_STOPPED);
        sendBroadcast(responseIntent);
	}
	
	protected void sync() {
	 
       Log.e(TAG, "DOWNLOADING COMPANIES");
	   
       try {
            TimerUtil.startTimer("GetCompaniesTask");
            // Only the outer try covers these lookups; a failure here, or one rethrown by the
            // inner try, sends INCOMPLETE instead of COMPLETE.
            SamyDataManager dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
            EndUserDetails endUser = dataManager.getEndUserDetails();
            DatabaseManager databaseManager = SamyDataManager.getDatabaseManager();
            Sync2Manager sync2Manager = SamyDataManager.getSync2Manager();
            try {
                //now grab the latest list from the server...
                CompaniesResponseModel activeCompanies = dataManager.syncGetCompanies();

                //build a collection of the companies we have in the local store
                List<CompanyDetails> storedCompanyDetails = databaseManager.getAllCompanyDetails();

                //Compare that with the active ones from the server
                ArrayList<Integer> activeIds = new ArrayList<Integer>();
                // A list, so each contains() check below is a linear scan; with many companies the
                // delete loop grows as stored times active.
                for (CompanySummary summary: activeCompanies.getCompanies()) {
                    activeIds.add(summary.getCompanyId());
                }

                SparseArray<CompanyDetails> companyDetailsById = new SparseArray<CompanyDetails>();

                // Stored companies missing from the server list are deleted before any fetch, so
                // the delete happens even if every later detail request fails.
                for (CompanyDetails companyDetails: storedCompanyDetails) {
                    if (!activeIds.contains(companyDetails.getId())) {
                        databaseManager.deleteCompanyDetails(companyDetails);
                    } else {
                        companyDetailsById.put(companyDetails.getId(), companyDetails);
                    }
                }

                CompanyDetailsRequestModel request = new CompanyDetailsRequestModel();
                request.updateFrom(endUser);
                for (CompanySummary summary: activeCompanies.getCompanies()) {
                    CompanyDetails thisCompanyDetail = companyDetailsById.get(summary.getCompanyId());
                    if (thisCompanyDetail != null) {
                        // Revisions are compared with equals on the summary value, so a null
                        // revision from the server throws and the inner catch skips all remaining
                        // work.
                        if (summary.getRevision().equals(thisCompanyDetail.getRevision())) {
                            // In Sync, do nothing
                            continue;
                        } else {
                            Log.d(TAG, "Company details out of sync, have " + thisCompanyDetail.getRevision() + ", should have " + summary.getRevision() + " for id " + summary.getCompanyId());
                        }
                    } else {
                        Log.d(TAG, "Company details not stored, retrieving for id " + summary.getCompanyId());
                    }
                    request.addCompanyId(summary.getCompanyId());
                }

                // Update Companies
                if (request != null && request.getCompanyIds() != null && request.getCompanyIds().size() > 0) {
                    CompanyDetailsRequestModel smallRequest = null;
                    int count = 0;

                    // Sends ids in batches of ten; with 23 ids, requests go out at counts 10, 20
                    // and 23, the last because the list size is no longer greater than count.
                    for (Integer id: request.getCompanyIds()) {
                       if (smallRequest == null) {
                            smallRequest = new CompanyDetailsRequestModel();
                            smallRequest.updateFrom(dataManager.getEndUserDetails());
                       }
                       count++;
                       smallRequest.addCompanyId(id);

                       if (count > 0 && (count % 10 == 0 || request.getCompanyIds().size() <= count)) {
                          try {
                             // A failed batch is only logged, and the loop moves on to the next
                             // batch; those companies stay stale until their revisions are
                             // compared again on the next sync.
                             CompanyDetailsResponseModel response = sync2Manager.GetCompanyDetails(smallRequest);

                             for (CompanyDetails companyDetails: response.getCompanies()) {
                                //Manually add MySamy Flag for Companies.
                                if (companyDetails.getSettings() != null && !companyDetails.getSettings().isEmpty()) {
                                    for (Setting setting: companyDetails.getSettings()) {
                                        // The MySamy flag is only ever set to true here, never
                                        // cleared; the company is then stored with the flag as it
                                        // stands.
                                        if (setting.getVariable().equalsIgnoreCase(want_messages) ||
                                            setting.getVariable().equalsIgnoreCase(want_vouchers)) {
                                            if (setting.getValue()){
                                                companyDetails.setMySamy(true);
                                                Log.i(TAG, "Server says that " + companyDetails.getTitle() + " is a MySamy Company");
                                            }
                                        }
                                    }
                                }
                                databaseManager.updateCompanyDetails(dataManager.updateCompanyDetailsAndImages(companyDetails));
                                Log.d(TAG, "Company details updated for id " + companyDetails.getId());
                             }
                          } catch (Exception e) {
                             Log.e(TAG, "Unable to retrieve Company Details: " + e.getMessage(), e);
                          }
                          // Clearing the batch makes the next id start a fresh request carrying
                          // the end user details again.
                          smallRequest = null;
                          Log.v(TAG, "Completed Small Company Details, at count: " + count);
                       }
                    }
                } else {
                    Log.d(TAG, "Company details: no sync needed");
                }

            } catch (Exception e) {
                Log.e(TAG, "Unexpected error in syncActiveCompaniesWithDatabase: " + e.getMessage(), e);
                throw e;
            }
	        Log.e(TAG, "Notify data change!");
	        // Skipped when the outer try fails earlier, so the timer is then left uncompleted.
	        TimerUtil.completeTimer("GetCompaniesTask");
        } catch (Exception err) {
		        Intent responseIntent = new Intent(ACTION_INCOMPLETE);
		        responseIntent.putExtra("com.daldeza.samy.extra.ERROR", err);
		        sendBroadcast(responseIntent);
		        return;
		}
	     
	      // Send result broadcast
	     Intent responseIntent = new Intent(ACTION_COMPLETE);
	     sendBroadcast(responseIntent);
   }
}
