/*
 * Looks up branches for one company on a background worker thread and reports on it through
 * broadcasts. onStartCommand sends STARTED for each request. onHandleIntent reads the company id
 * and optional coordinates, loads the company and asks the data manager for branches within the
 * default distance. It then sends COMPLETE, or INCOMPLETE carrying the exception if anything
 * throws, and STOPPED in both cases. initManagers fills the manager fields, which the database
 * reads need first.
 */
package com.daldeza.samy.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.eldavan.webservice.Branch;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.VoucherDetails;
import net.eldavan.webservice.VoucherSummary;
import net.eldavan.webservice.request.VoucherDetailsRequestModel;
import net.eldavan.webservice.request.VouchersRequestModel;
import net.eldavan.webservice.response.VoucherDetailsResponseModel;
import net.eldavan.webservice.response.VouchersResponseModel;

public class CompanyServicesIntentService extends IntentService {
	
	private static final String TAG = CompanyServicesIntentService.class.getSimpleName();
	
	public static final String ACTION_STARTED = CompanyServicesIntentService.class.getName() + "." + "action.STARTED"; 

	public static final String ACTION_STOPPED = CompanyServicesIntentService.class.getName() + "." + "action.STOPPED"; 

	public static final String ACTION_PROGRESS = CompanyServicesIntentService.class.getName() + "." + "action.PROGRESS"; 
	
	public static final String ACTION_COMPLETE = CompanyServicesIntentService.class.getName() + "." + "action.COMPLETE"; 

	public static final String ACTION_RETRY = CompanyServicesIntentService.class.getName() + "." + "action.RETRY";   

	public static final String ACTION_INCOMPLETE = CompanyServicesIntentService.class.getName() + "." + "action.INCOMPLETE";
	
	public static IntentFilter filter = new IntentFilter();
   
   /**
    * Both are null until initManagers runs, and are set again on each handled intent that passes
    * the id check.
    */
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
   
	public CompanyServicesIntentService() {
		super(TAG);
	}
   
	protected void initManagers() {
      dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
      databaseManager = SamyDataManager.getDatabaseManager();
	}
	   
	/**
	 * Runs when the start request arrives, before the intent is queued, so STARTED goes out once
	 * per request even while earlier work is still running.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent responseIntent = new Intent(ACTION_STARTED);
        sendBroadcast(responseIntent);
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		
		try {
         // The id comes from the extra keyed by the CompanyDetails class name. A missing extra
         // gives -1, which fails the check below.
         int companyId = intent.getIntExtra(CompanyDetails.class.getName(), -1);
         Double lat = intent.getDoubleExtra("latitude", -1);
         Double lon = intent.getDoubleExtra("longitude", -1);

         Location loc = new Location(LocationManager.GPS_PROVIDER);
         // Coordinates are applied only when both differ from -1, so a point with either value
         // exactly -1 is treated as unknown.
         if (lat != -1 && lon != -1) {
            loc.setLatitude(lat);
            loc.setLongitude(lon);
         }
         
         Date d = new Date();

         // Throwing here skips manager setup and goes to the catch below, so an invalid id gives
         // INCOMPLETE and then STOPPED.
         if (companyId <= 0) {
            throw new IllegalArgumentException("Invalid CompanyDetails ID: " + companyId);
         }

         initManagers(); 

         CompanyDetails companyDetails = databaseManager.getCompanyDetailsById(companyId);

         int range = BranchIntentService.DISTANCE_DEAULT_KM;
         // The result is only checked for null and logged; nothing else in this method reads it.
         List<Branch>  branches = dataManager.getBranches(companyDetails, loc, d, range);
         if (branches == null) {
        	 Log.i(TAG, "No Branches");
         }

         // Send result broadcast
         Intent responseIntent = new Intent(ACTION_COMPLETE);
         sendBroadcast(responseIntent);
        } catch (Exception ex) {
			Intent responseIntent = new Intent(ACTION_INCOMPLETE);
			responseIntent.putExtra("com.daldeza.samy.extra.ERROR", ex);
			sendBroadcast(responseIntent);
       }

      // Send result broadcast
      Intent responseIntent = new Intent(ACTION_STOPPED);
      // Sent after both the success and the failure path, so each handled intent ends with
      // STOPPED.
      sendBroadcast(responseIntent);
   }
	
	
	/**
	 * Needs the dataManager and databaseManager fields set by initManagers. Returns the cached
	 * list when the summary fetch fails or finds no vouchers, but null when the detail fetch
	 * fails.
	 */
	@SuppressLint("UseSparseArrays")
	private List<VoucherDetails> grabCurrentVoucherDetailsForCompany(CompanyDetails companyDetails) {
		List<VoucherDetails> inCache = databaseManager.getVoucherDetails(companyDetails);
		// returnList is the same list object as inCache until inCache is replaced, so removals
		// made below also show in the list returned at the end.
		List<VoucherDetails> returnList = inCache;

		if (companyDetails == null) {
            Log.e(TAG, "Error companyDetails is NULL");
            return null;
		}
		
		VouchersRequestModel voucherSummaryRequest = new VouchersRequestModel();
		voucherSummaryRequest.addCompanyId(companyDetails.getId());
		voucherSummaryRequest.updateFrom(dataManager.getEndUserDetails());

		VouchersResponseModel getVouchers = null;
		try {
         getVouchers = SamyDataManager.getSync2Manager().GetVouchers(voucherSummaryRequest);
         if (getVouchers == null) {
        	 return returnList;
         } else if (!getVouchers.isSuccess()) {
        	 return returnList;
         }
      } catch (Exception e1) {
         Log.e(TAG, "grabCurrentVoucherDetailsForCompany exception returning inCache", e1);
         return returnList;
      }

      List<VoucherSummary> summaries = getVouchers.getVouchers();

		if (summaries ==null || summaries.isEmpty()) {
			return returnList;
		}
		
		VoucherDetailsRequestModel voucherDetailsRequest = new VoucherDetailsRequestModel();
		voucherDetailsRequest.updateFrom(dataManager.getEndUserDetails());

		// Example: the cache holds id 1 at revision 5 and id 2 at revision 3, and the server lists
		// id 1 at revision 6 and id 3 at revision 1. The loops below delete id 2 and request
		// details for ids 1 and 3.
		HashMap<Integer, VoucherDetails> cacheIds = new HashMap<Integer,VoucherDetails>();
		HashMap<Integer, Long> serverIds = new HashMap<Integer,Long>();
		List<Integer> offersToAddOrUpdate =  new ArrayList<Integer>();
		List<VoucherDetails> offersToDelete = new ArrayList<VoucherDetails>();

		if (summaries != null && !summaries.isEmpty()) {
			for (VoucherSummary summary: summaries) {
				serverIds.put(summary.getId(), summary.getRevision());
			}
		}

		if (inCache != null && !inCache.isEmpty()) {
			for (VoucherDetails detail: inCache) {
			   cacheIds.put(detail.getId(), detail);
			}			
		}

		// Cached entries the server no longer lists are marked for deletion; those whose revision
		// differs are requested again.
		for (Map.Entry<Integer, VoucherDetails> set : cacheIds.entrySet()) {
			Integer cacheId = set.getKey();
			Long cacheRevision = set.getValue().getRevision();
			Long serverRevision = serverIds.get(cacheId);

			if (serverRevision == null) {
				offersToDelete.add(set.getValue());
			} else if (!serverRevision.equals(cacheRevision)) {
				offersToAddOrUpdate.add(cacheId);
				voucherDetailsRequest.addVoucherId(cacheId);
			}
		}

		// Server ids missing from the cache are requested. The contains check stops an id that the
		// previous loop already added from being requested twice.
		for (Map.Entry<Integer, Long> set : serverIds.entrySet()) {
			Integer serverId 	= set.getKey();
			Long serverRevision = set.getValue();
			VoucherDetails cacheVoucher = cacheIds.get(serverId);
			if (cacheVoucher != null) {
				Long cacheRevision = cacheVoucher.getRevision();
				if (!offersToAddOrUpdate.contains(serverId) && (cacheRevision == null || !cacheRevision.equals(serverRevision))) {
					offersToAddOrUpdate.add(serverId);
					voucherDetailsRequest.addVoucherId(serverId);
				} 
			} else {
				offersToAddOrUpdate.add(serverId);
				voucherDetailsRequest.addVoucherId(serverId);
			}
		}

		if (offersToDelete.size() > 0) {
			Log.i(TAG, "deleting old offers that aren't on the server anymore: " + offersToDelete);
			databaseManager.deleteVoucherDetailsCollection(offersToDelete);
			// inCache is non-null here, because deletions are only found when the cache had
			// entries. The deletions reach the database before the detail fetch, so they stay even
			// if that fetch fails.
			inCache.removeAll(offersToDelete);
		}

		if (voucherDetailsRequest.getVoucherIds() != null && voucherDetailsRequest.getVoucherIds().size() > 0) {
			Log.i(TAG, "Updating offers that aren't on in cache or are out of sync: " + voucherDetailsRequest.getVoucherIds());
			VoucherDetailsResponseModel getVoucherDetails;
			try {
				getVoucherDetails = SamyDataManager.getSync2Manager().GetVoucherDetails(voucherDetailsRequest);
				if (getVoucherDetails == null) {
					return null;	
				} else if (!getVoucherDetails.isSuccess()) {
					return null;
				}
			} catch (Exception e) {
				Log.e(TAG, "grabCurrentVoucherDetailsForCompany exception returning null", e);
    			return null;
			}

			if (inCache == null) {
				inCache = new ArrayList<VoucherDetails>();
			}
			
			List<VoucherDetails> voucherDetails = getVoucherDetails.getVoucherDetails();
			for (VoucherDetails vd: voucherDetails) {
				vd.setCompanyDetails(companyDetails);
				// The fetched copy replaces the cached one. Entries for which the merge returns
				// null are dropped and not re-added to the list.
				inCache.remove(cacheIds.get(vd.getId()));
				vd = databaseManager.mergeSerializedVoucherWithDatabaseVoucher(vd);
				if (vd != null) {
					inCache.add(vd);
				}	
			}
			
			// The company is read again from the database instead of using the argument; it is
			// then given the rebuilt list and saved.
			CompanyDetails companyDetailsById = databaseManager.getCompanyDetailsById(companyDetails.getId());
			companyDetailsById.setVouchers(inCache);
			Log.d(TAG, "Updating Company: " + companyDetailsById.getTitle() + " with new Vouchers");
			databaseManager.updateCompanyDetails(companyDetailsById);
			// The result is a new list built from the company's active vouchers after the save, so
			// it can differ from the list just stored.
			inCache = new ArrayList<VoucherDetails>(companyDetailsById.getActiveVouchers());
			return inCache;
		} else {
			return returnList;
		}
	}
}
