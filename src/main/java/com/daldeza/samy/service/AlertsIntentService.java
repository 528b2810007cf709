package com.daldeza.samy.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.eldavan.webservice.AlertDetails;
import net.eldavan.webservice.AlertSummary;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.VoucherDetails;
import net.eldavan.webservice.request.AlertDetailsRequestModel;
import net.eldavan.webservice.request.AlertsRequestModel;
import net.eldavan.webservice.response.AlertDetailsResponseModel;
import net.eldavan.webservice.response.AlertsResponseModel;

public class AlertsIntentService extends IntentService
{
	private static final String TAG = AlertsIntentService.class.getSimpleName();
	// Use fully qualified class names to define intents
	public static final String ACTION_STARTED = AlertsIntentService.class.getName() + "." + "action.STARTED";
	public static final String ACTION_STOPPED = AlertsIntentService.class.getName() + "." + "action.STOPPED";
	public static final String ACTION_PROGRESS = AlertsIntentService.class.getName() + "." + "action.PROGRESS";
	public static final String ACTION_COMPLETE = AlertsIntentService.class.getName() + "." + "action.COMPLETE";
	public static final String ACTION_RETRY = AlertsIntentService.class.getName() + "." + "action.RETRY";
	public static final String ACTION_INCOMPLETE = AlertsIntentService.class.getName() + "." + "action.INCOMPLETE";
	
	
	
	/**
	 * Registering this filter subscribes a receiver to every status broadcast of this service.
	 */
	public static IntentFilter filter = new IntentFilter();
	
	static
	{
		filter.addAction(ACTION_STARTED);
		filter.addAction(ACTION_STOPPED);		
		filter.addAction(ACTION_COMPLETE);
		filter.addAction(ACTION_INCOMPLETE);
		filter.addAction(ACTION_RETRY);
		filter.addAction(ACTION_PROGRESS);
	}
	
	public AlertsIntentService()
	{
		// TAG names the worker thread of this IntentService
		super(TAG);		
	}
	
    // Broadcasts that the service has been started
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	// The STARTED broadcast goes out once per start request, even when the work is queued
    	// behind an earlier intent.
    	int result = super.onStartCommand(intent, flags, startId);
    	Intent broadcastIntent = new Intent(ACTION_STARTED);
    	sendBroadcast(broadcastIntent);
	    return result;
    }
    
    private void sendNotification(AlertDetails alertDetails) 
    {
    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
    	
    	String alertType;
    	// Any type other than "company" or "voucher", including an unknown one, is shown as a
    	// message. A null type throws here.
    	if (alertDetails.getType().equals("company"))
    	{
    		alertType = getResources().getString(R.string.new_companies);
    	}
    	else if (alertDetails.getType().equals("voucher"))
    	{
    		alertType = getResources().getString(R.string.new_offers);
    	}
    	else
    	{
    		alertType = getResources().getString(R.string.messages);
    	}

    	
    	mBuilder.setSmallIcon(R.drawable.ic_launcher);
    	mBuilder.setContentText(alertType);
    	if (alertDetails.getCompanyDetails() != null)
    	{
        	CompanyDetails cd = alertDetails.getCompanyDetails();
        	mBuilder.setContentTitle(cd.getTitle());
        	// When a company is attached, its title becomes the heading and the alert title
        	// replaces the type text set above.
        	mBuilder.setContentText(alertDetails.getTitle());
    	}
    	else
    	{
        	mBuilder.setContentTitle(alertDetails.getTitle());
    	}
    	
    	// Creates an explicit intent for an Activity in your app
    	Intent resultIntent = new Intent(this, SamyMainActivity.class);
    	// CLEAR_TOP with SINGLE_TOP reuses a running SamyMainActivity, so the alert id may arrive
    	// through onNewIntent rather than a new launch.
    	resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	Bundle bundle = new Bundle();
    	Log.e( TAG, "Adding alert id to extra: " + alertDetails.getId());
    	bundle.putInt(AlertDetails.class.getName(), alertDetails.getId());
    	resultIntent.putExtras(bundle);
    	// The alert id is both the request code and the notification id. Each alert gets its own
    	// PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras when the same alert is shown
    	// again.
    	PendingIntent resultPendingIntent =
    	    PendingIntent.getActivity(
    	    this,
    	    alertDetails.getId(),
    	    resultIntent,
    	    PendingIntent.FLAG_UPDATE_CURRENT
    	);
    	mBuilder.setContentIntent(resultPendingIntent);
    	// A revised alert with the same id replaces its earlier notification rather than adding a
    	// second one.
    	int mNotificationId = alertDetails.getId();
    	// Gets an instance of the NotificationManager service
    	NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// Builds the notification and issues it.
    	Notification newNotification = mBuilder.getNotification();
    	// Auto cancel makes the notification disappear once the user taps it.
    	newNotification.flags |= Notification.FLAG_AUTO_CANCEL;
    	mNotifyMgr.notify(mNotificationId, newNotification);
	}
    
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@SuppressLint("UseSparseArrays")
	@Override
    protected void onHandleIntent(Intent intent)
    {
		// Any exception from the sync broadcasts ACTION_INCOMPLETE instead of ACTION_COMPLETE, but
		// ACTION_STOPPED below is sent in both cases, so receivers always get STOPPED last.
		try
		{
			SamyDataManager dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
			DatabaseManager databaseManager = SamyDataManager.getDatabaseManager();			
			Sync2Manager sync2Manager = SamyDataManager.getSync2Manager();
			EndUserDetails endUserDetails = dataManager.getEndUserDetails();
			
			HashMap<Integer, AlertSummary> serverAlertMap = new HashMap<Integer, AlertSummary>();
			HashMap<Integer, AlertDetails> databaseAlertMap = new HashMap<Integer, AlertDetails>();
			List<AlertDetails> databaseDetails = databaseManager.getAllAlertDetails();
			List<Integer> alertsToUpdate = new ArrayList<Integer>();
			List<AlertDetails> alertsToDelete = new ArrayList<AlertDetails>();
			List<Integer> companiesToSetNew = new ArrayList<Integer>();
			List<Integer> companiesToSetOld = new ArrayList<Integer>();
			
			if (databaseDetails != null)
			{
				for (AlertDetails alertDetails:databaseDetails)
				{
					databaseAlertMap.put(alertDetails.getId(), alertDetails);
				}
			}
			
			// Load summaries from server
			AlertsRequestModel alertsRequest = new AlertsRequestModel();
			alertsRequest.updateFrom(endUserDetails);
			AlertsResponseModel alertsResponse = sync2Manager.GetAlerts(alertsRequest);
			// A null alert list from the server throws here and ends the sync as incomplete.
			List<AlertSummary> serverSummaries = alertsResponse.getAlerts();
			for (AlertSummary alertSummary:serverSummaries)
			{
				serverAlertMap.put(alertSummary.getId(), alertSummary);
			}
			// Add any new alerts, or alerts that don't match the revision to alerts to pull 
			for (AlertSummary alertSummary:serverSummaries)
			{
				// An id is fetched when it is missing locally or when its local revision is lower
				// than the server's. An equal or higher local revision is skipped.
				if (!databaseAlertMap.containsKey(alertSummary.getId()))
				{
					// Server alert does not exist on device, so add
					alertsToUpdate.add(alertSummary.getId());
				}
				else if (databaseAlertMap.get(alertSummary.getId()).getRevision() < serverAlertMap.get(alertSummary.getId()).getRevision())
				{
					// The servers alert has been revised since this version on device, so add to update
					alertsToUpdate.add(alertSummary.getId());
				}
			}
			// Add alerts to delete that are in local DB but not on server
			if (databaseDetails != null)
			{
				// Alerts missing from the server are collected here, but only their companies are
				// handled below. The alert rows themselves are not removed in this method.
				for (AlertDetails alertDetail:databaseDetails)
				{
					if (!serverAlertMap.containsKey(alertDetail.getId()))
					{
						alertsToDelete.add(alertDetail);
					}
				}
			}
			
			// Collect companies whose alerts are gone, so they no longer count as new
			if ((alertsToDelete != null) && (alertsToDelete.size() > 0))
			{
				Log.e(TAG, "Deleting " + alertsToDelete.size() + " old alerts");
				for (AlertDetails alert:alertsToDelete)
				{
					// Only company alerts affect a company's new flag.
					if (alert.getType().equals("company"))
					{
						companiesToSetOld.add(alert.getCompanyId());
					}
				}
			}
			
			if ((alertsToUpdate != null) && (alertsToUpdate.size() > 0))
			{
				Log.i(TAG, "Updating/Getting " + alertsToUpdate.size() + " new alerts");
				AlertDetailsRequestModel adRequest = new AlertDetailsRequestModel();
				adRequest.updateFrom(endUserDetails);
				adRequest.setAlertIds(alertsToUpdate);
				AlertDetailsResponseModel adResponse = sync2Manager.GetAlertDetails(adRequest);
				if (adResponse.isSuccess())
				{
					// Save the new details, then for each saved alert download voucher details if needed,
					// show a notification and collect companies to mark as new
					List<AlertDetails> savedDetails = databaseManager.updateAlertDetailsCollection(adResponse.getAlertDetails());
					for (AlertDetails alert:savedDetails)
					{
						if (alert.getType().equals("voucher"))
						{
							// Get voucher details
							Intent downloadVoucherDetailsIntent = new Intent(getApplicationContext(), DownloadVoucherDetailsIntentService.class); 
							// One voucher download service is started per voucher alert, keyed by
							// the alert's reference id.
							downloadVoucherDetailsIntent.putExtra(VoucherDetails.class.getName(), alert.getReferenceId());
							getApplicationContext().startService(downloadVoucherDetailsIntent);
						}
						sendNotification(alert);
						// A company both deleted and re-added in the same run ends up new, because
						// companiesToSetNew is applied before companiesToSetOld only if the ids
						// differ. The same id would end up old, since the old list is written
						// last.
						if (alert.getType().equals("company"))
						{
							companiesToSetNew.add(alert.getCompanyId());
						}
					}
				}
				else
				{
					// On a failed details response the method still goes on to mark companies and
					// broadcasts ACTION_COMPLETE.
					Log.e(TAG, "Error getting alert details: " + adResponse.getMessage());
				}
			}
			
			// Process the ids of companies to mark as isNew
			if ((companiesToSetNew != null) && (companiesToSetNew.size() > 0))
			{
				List<CompanyDetails> newCompanies = databaseManager.getCompanyDetails(companiesToSetNew);
				// Mark as new
				for (CompanyDetails companyDetails:newCompanies) 
				{
					companyDetails.setIsNew(true);
				}
				// ... and update in database
				databaseManager.updateCompanyDetailsCollection(newCompanies);
			}
			
			// Process the ids of companies to mark as old
			if ((companiesToSetOld != null) && (companiesToSetOld.size() > 0))
			{
				// Companies whose company alerts vanished from the server lose their new flag.
				List<CompanyDetails> oldCompanies = databaseManager.getCompanyDetails(companiesToSetOld);
				// Mark as old
				for (CompanyDetails companyDetails:oldCompanies) 
				{
					companyDetails.setIsNew(false);
				}
				// ... and update in database
				databaseManager.updateCompanyDetailsCollection(oldCompanies);
			}
			
			// Tell all loaders that the data has changed
			SamyLoaderManager.getInstance(null).notifyDataChangedOnAll(this.getClass());			
			
			// Success, so push complete result
			Intent broadcastIntent = new Intent(ACTION_COMPLETE);
			sendBroadcast(broadcastIntent);
		}
		catch (Exception ex)
		{
			Intent broadcastIntent = new Intent(ACTION_INCOMPLETE);
			// The exception travels as a Serializable extra. If it cannot be serialized the send
			// fails and is swallowed below.
			broadcastIntent.putExtra("com.daldeza.samy.extra.ERROR", ex);
			
			// Failures while broadcasting are ignored
			try
			{
				sendBroadcast(broadcastIntent);
			}
			catch (Exception exa) {/* ignore */}
		}
		
		// All done, so push stopped intent
		Intent stoppedIntent = new Intent(ACTION_STOPPED);
		
		// Failures while broadcasting are ignored
		try
		{
			sendBroadcast(stoppedIntent); 	
		}
		catch (Exception exb) {/* ignore */}
    }
}
