/*
 * Syncs company summaries and details from a web service into the local database, on the
 * IntentService worker thread. onHandleIntent reads optional location extras and calls
 * getCompanyDetailsThreaded up to three times, pausing five seconds after each failure, then
 * starts AlertsIntentService once an attempt succeeds. getCompanyDetailsThreaded replaces the
 * stored summaries and deletes details of companies the server no longer lists. It then fetches
 * details that are missing or at another revision, in batches on a thread pool, and waits for the
 * pool to finish. The executor and futureTasks fields are shared with onStartCommand, which
 * cancels them from the main thread when a stop action arrives.
 */
package com.daldeza.samy.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.util.SparseArray;

import com.daldeza.samy.async.GetCompanyDetailsCallable;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.CompanySummary;
import net.eldavan.webservice.Setting;
import net.eldavan.webservice.request.CompanyDetailsRequestModel;
import net.eldavan.webservice.response.CompaniesResponseModel;

public class DownloadCompanyDetailsIntentService extends IntentService
{
	private static final String TAG = DownloadCompanyDetailsIntentService.class.getSimpleName();
	public static String BOOTSTRAP_PERMISSION = "com.daldeza.samy.permission.BOOTSTRAP_PERMISSION";

	/**
	 * Each action name is the fully qualified class name plus a suffix, for example the class name
	 * followed by ".action.STARTED".
	 */
	public static final String ACTION_STARTED = DownloadCompanyDetailsIntentService.class.getName() + "." + "action.STARTED";
	public static final String ACTION_STOPPED = DownloadCompanyDetailsIntentService.class.getName() + "." + "action.STOPPED";
	public static final String ACTION_STOP = DownloadCompanyDetailsIntentService.class.getName() + "." + "action.STOP";
	public static final String ACTION_PROGRESS = DownloadCompanyDetailsIntentService.class.getName() + "." + "action.PROGRESS";
	public static final String ACTION_COMPLETE = DownloadCompanyDetailsIntentService.class.getName() + "." + "action.COMPLETE";
	public static final String ACTION_RETRY = DownloadCompanyDetailsIntentService.class.getName() + "." + "action.RETRY";
	public static final String ACTION_INCOMPLETE = DownloadCompanyDetailsIntentService.class.getName() + "." + "action.INCOMPLETE";

    /** number of company ids per details request */
    public static int BATCH_SIZE = 5;

	/**
	 * The static block fills this filter once, at class load, with six of the actions, leaving out
	 * ACTION_STOP, and gives it priority 1000, which orders receivers of ordered broadcasts.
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
		filter.setPriority(1000);
	}

	private SamyDataManager dataManager;
	private DatabaseManager databaseManager;
	private Sync2Manager sync2Manager;
	/**
	 * Set only when both coordinate extras are present and never reset, so a later intent without
	 * coordinates reuses the previous location.
	 */
	Location lastLoc;
	
	/**
	 * Written on the worker thread by getCompanyDetailsThreaded and read on the main thread by
	 * stopAllDownloads; each sync replaces both with a new pool and task list.
	 */
	private ThreadPoolExecutor executor;
	private List<FutureTask<List<CompanyDetails>>> futureTasks;
	
	public DownloadCompanyDetailsIntentService()
	{
		super(TAG);
	}

	/**
	 * Called at the start of every attempt, so a retry fetches the manager references again.
	 */
	protected void initManagers()
	{
		dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
		databaseManager = SamyDataManager.getDatabaseManager();
		sync2Manager = SamyDataManager.getSync2Manager();
	}
	
	/**
	 * Does nothing before the first pool is created; cancel(true) interrupts running batches and
	 * shutdownNow drops queued ones, which makes the worker's wait loop see the pool as
	 * terminated.
	 */
	protected void stopAllDownloads()
	{
		if (executor != null) {
			if( futureTasks != null ){
				for( FutureTask<List<CompanyDetails>> task : futureTasks){
					task.cancel(true);
				}
			}
			executor.shutdownNow();
		}
	}

	/**
	 * A stop is acted on here, on the main thread, since the worker would reach the stop intent
	 * only after the running sync has finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The super call still queues the stop intent, so the worker later reaches the stop branch
		// of onHandleIntent as well.
		if (intent != null && ACTION_STOP.equalsIgnoreCase(intent.getAction())) {
			stopAllDownloads();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// The counter rises in finally, so at most three attempts run; two failures then a success
		// take retries 0, 1, 2 and end on the third try.
		int retries = 0;
		int maxRetries = 3;
		// -1 marks a missing extra, so a real coordinate of exactly -1 is treated as absent and no
		// location is set.
		Double lat = intent.getDoubleExtra("latitude", -1);
		Double lon = intent.getDoubleExtra("longitude", -1);
		boolean success = false;
		if( lat != -1 && lon != -1 ){
			lastLoc = new Location(LocationManager.GPS_PROVIDER);
			lastLoc.setLatitude(lat);
			lastLoc.setLongitude(lon);
		}
		if (intent.getAction() == null || !intent.getAction().equalsIgnoreCase(ACTION_STOP))
		{
			do{
				try{
					initManagers();

					boolean actionSuccess = getCompanyDetailsThreaded();

					if (!actionSuccess){
						// A false result is turned into an exception so that it takes the same
						// log-and-wait path as any other failure.
						throw new IllegalStateException("Empty company details NULL");
					}
					Intent ai = new Intent(getApplicationContext(), AlertsIntentService.class);
					getApplicationContext().startService(ai);
					success = true;
				}
				catch (final Exception e)
				{
					Log.e(TAG, "getCompanyDetailsThreaded failed", e);
					try{
						// An interrupt during the pause is swallowed and the loop carries on with
						// the next attempt.
						Thread.sleep( 5000);
					}
					catch(InterruptedException ie ){}
				}
				finally{
					retries++;
				}
			}while( retries < maxRetries && !success );

		} else {
			// Reached for a stop intent after onStartCommand has already cancelled the pool;
			// stopSelf then ends the service.
			Log.e(TAG, "Stopping downloads");
			stopAllDownloads();
			stopSelf();
		}
	}

	/**
	 * Splits the ids into consecutive sublists of BATCH_SIZE; each is a view backed by bigList.
	 * Math.min reduces to min(i+n, size): 12 ids give [0,5), [5,10) and [10,12). An empty list
	 * yields no batches.
	 */
	private List<List<Integer>> partition(List<Integer> bigList)
	{
		int n = BATCH_SIZE;
		List<List<Integer>> retList = new LinkedList<List<Integer>>();
		for (int i = 0; i < bigList.size(); i += n){
			retList.add(bigList.subList(i,Math.min(i+n, i+(bigList.size()-i)) ) );
		}
		return retList;
	}

	/**
	 * Synchronized on the service instance. Returns true only if the database ends up holding at
	 * least one company details record; a server reply without companies leaves the store
	 * untouched, and the result then rests on the details read first.
	 */
	private synchronized boolean getCompanyDetailsThreaded()
	{
		List<CompanyDetails> companyDetailsData = null;
		// The company details are downloaded in batches on a thread pool,
		// then the stored details are reloaded from the database.
		try {
			// Read before syncing, so it reflects the stored revisions used below for deletions
			// and revision checks.
			companyDetailsData = databaseManager.getAllCompanyDetails();
		} catch (Exception e) {
			Log.e(TAG, "Database exception", e);
		}
		
		try
		{
			
			// Sync the current CompanySummary data from the server (with one call)
			CompaniesResponseModel companiesResponseModel = dataManager.syncGetCompanies();

			if (companiesResponseModel != null && companiesResponseModel.getCompanies() != null)
			{
				// Replace the stored company summaries.
				SamyDataManager.getDatabaseManager().truncateCompanySummaryTable();
				// The summary table is emptied and refilled, then loaders are notified, so
				// summaries can show before any details arrive.
				SamyDataManager.getDatabaseManager().updateCompanySummaryCollection(companiesResponseModel.getCompanies());
				// Signal data ready.
				SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChangedOnAll(getClass());

				// Create simple array of active Ids
				List<Integer> activeCompanyIds = new ArrayList<Integer>();
				for (CompanySummary companySummary : companiesResponseModel.getCompanies())
				{
					activeCompanyIds.add(companySummary.getCompanyId());
				}
				SparseArray<CompanyDetails> mappedDetails = new SparseArray<CompanyDetails>();
				// Scan current set and delete any we don't know about anymore once we have a list to compare against
				for (CompanyDetails details : companyDetailsData)
				{
					// Details whose id is not in the server's list are deleted; the rest are
					// indexed by id for the revision check.
					if (!activeCompanyIds.contains(details.getId()))
					{
						databaseManager.deleteCompanyDetails(details);
					}
					else
					{
						mappedDetails.put(details.getId(), details);
					}
				}

				// Based on Active Company Ids and revision control, we determine which of these we don't have well specified
				// detail for.  We'll go get them.
				CompanyDetailsRequestModel companyDetailsRequestModel = new CompanyDetailsRequestModel();
				companyDetailsRequestModel.updateFrom(dataManager.getEndUserDetails());
				for (CompanySummary companySummary : companiesResponseModel.getCompanies())
				{
					// A company is queued for download when no details are stored or the stored
					// revision differs from the summary's; matching revisions are skipped by
					// continue.
					CompanyDetails details = mappedDetails.get(companySummary.getCompanyId());
					if (details != null)
					{
						if (!companySummary.getRevision().equals(details.getRevision()))
						{
							Log.d(TAG,"Company details out of sync, have " + details.getRevision() + ", should have " + companySummary.getRevision() + " for id " + companySummary.getCompanyId());
						}
						else
						{
							continue;
						}
					}
					else
					{
						Log.d(TAG,"Company details not stored, retrieving for id " + companySummary.getCompanyId());
					}

					// Mark company id for download
					companyDetailsRequestModel.addCompanyId(companySummary.getCompanyId());
				}

				// If we have any details to fetch from server, request them in batches
				if (companyDetailsRequestModel != null && companyDetailsRequestModel.getCompanyIds() != null && companyDetailsRequestModel.getCompanyIds().size() > 0) {
                    // Every batch gets its own request model with the end-user details and, when
                    // known, the location; 12 ids at BATCH_SIZE 5 make three requests.
                    List<List<Integer>> partitions = partition(companyDetailsRequestModel.getCompanyIds());
                    List<CompanyDetailsRequestModel> reqModels = new ArrayList<CompanyDetailsRequestModel>(partitions.size());
                    for( List<Integer> partition : partitions ) {

                        CompanyDetailsRequestModel partitionDetails = new CompanyDetailsRequestModel();
                        partitionDetails.updateFrom(dataManager.getEndUserDetails());
                        partitionDetails.setCompanyIds(partition);
                        if (lastLoc != null && lastLoc.getLatitude() != -1) {
                            partitionDetails.updateFrom(lastLoc, new Date());
                        }
                        reqModels.add(partitionDetails);
                    }

					try{
						futureTasks = new ArrayList<FutureTask<List<CompanyDetails>>>();
						// With an unbounded queue, ThreadPoolExecutor never grows past its core
						// size, so at most 10 batches run at once and the rest wait in the queue.
						executor = new ThreadPoolExecutor(10, 100, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
						int taskCount = 0;
						for(CompanyDetailsRequestModel model : reqModels){
							FutureTask<List<CompanyDetails>> futureTask = new FutureTask<List<CompanyDetails>>(new GetCompanyDetailsCallable(getApplicationContext(), model, taskCount));
							executor.submit(futureTask);
							futureTasks.add(futureTask);
							taskCount++;
						}
                        Log.d(TAG, "Queued Threads: " + taskCount );
                        // shutdown lets queued batches still run but accepts no new ones, so
                        // isTerminated turns true after the last batch. The futures' results are
                        // not read here; the details are read back from the database afterwards.
                        executor.shutdown();
                        long completedThreads = 1;
                        boolean shouldNotifyChangedOnAll = true;
                        while (!executor.isTerminated()) {
                            executor.awaitTermination(3, TimeUnit.SECONDS);
                            // as soon as more than one task has finished ...
                            completedThreads = executor.getCompletedTaskCount();
                            // Checked every three seconds; loaders are notified once, as soon as
                            // more than one task has completed. With a single batch the count
                            // never exceeds one, so only the final notification at the end of the
                            // method fires.
                            if( completedThreads > 1 && shouldNotifyChangedOnAll ) {
                                // ... notify the loaders once
                                SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChangedOnAll(this.getClass());
                                shouldNotifyChangedOnAll = false;
                            }
                            Log.w(TAG, "Completed tasks: " + completedThreads );
                        }
					} catch(Exception e) {
						// Any failure while queuing or waiting returns false, which makes
						// onHandleIntent retry.
						Log.e(TAG, "Unexpected error in syncActiveCompaniesWithDatabase: " + e.getMessage(), e);
                        return false;
					}
                    // reload the stored details
                    try {
                        // Reloaded so that the result below covers the details the batches just
                        // stored.
                        companyDetailsData = databaseManager.getAllCompanyDetails();
                    } catch (Exception e) {
                        Log.e(TAG, "Database exception", e);
                        return false;
                    }

				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Unexpected error in syncActiveCompaniesWithDatabase: " + e.getMessage(), e);
            return false;
        }


		if (companyDetailsData != null && !companyDetailsData.isEmpty()){
			SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChangedOnAll(this.getClass());
			return true;
		}
		return false;

	}

	/**
	 * For each company, a true want_messages or want_vouchers setting marks it as a MySamy company
	 * and queues its id. The company is then updated with its images and saved. Each queued id
	 * starts a DownloadVoucherDetailsIntentService.
	 */
	public void checkMySamyCompanies(List<CompanyDetails> companyDetailsData ){
		List<CompanyDetails> companyDetailsToPersist = new ArrayList<CompanyDetails>();
		LinkedList<Integer> myCompanyIds = new LinkedList<Integer>();

		/** MySamy Privileged Company Logic - get Vouchers and Messages by default */
		for (CompanyDetails companyDetails : companyDetailsData)
		{
			if (companyDetails.getSettings() != null && !companyDetails.getSettings().isEmpty())
			{
				for (Setting setting : companyDetails.getSettings())
				{
					// The break after the first matching setting keeps a company's id from being
					// queued twice.
					if ((setting.getVariable().equalsIgnoreCase("want_messages") || setting.getVariable().equalsIgnoreCase("want_vouchers")) && setting.getValue())
					{
						/** RULE: For these companies, setMySamy=true ... */
						companyDetails.setMySamy(true);
						try{
							/** ...and also make certain these get Offers by default. */
							myCompanyIds.add(companyDetails.getId());
						}catch (Exception ex){
							Log.w(TAG, "Failed to start downloading offers for my samy company: "
									+ companyDetails.getTitle() + " (id=" + companyDetails.getId() + ")", ex );
						}
						Log.i(TAG, "Server says that " + companyDetails.getTitle() + " is a MySamy Company");
						break;
					}
				}
			}
			try
			{
				// If this update fails, the company is left out of the persist list, but its id
				// may already be queued and its voucher download still starts.
				companyDetails = SamyDataManager.getSamyDataManager(getApplicationContext()).updateCompanyDetailsAndImages(companyDetails);
				companyDetailsToPersist.add(companyDetails);
			}
			catch (Exception e)
			{
				Log.e(TAG, "We couldn't update CompanyDetails and Images during Bootstrap", e);
			}

			try
			{
				// The persist list grows across the loop and is written in full on every pass, so
				// with three companies the writes hold one, two and then three records.
				SamyDataManager.getDatabaseManager().updateCompanyDetailsCollection(companyDetailsToPersist);
				try{
					// Kick off download for any CompanyDetails that return as "MySamyCompanies".
					for (Integer myCompanyId : myCompanyIds)
					{
						Intent gv = new Intent(getApplicationContext(), DownloadVoucherDetailsIntentService.class);
						// The company id travels in an extra keyed by the CompanyDetails class
						// name.
						gv.putExtra(CompanyDetails.class.getName(), myCompanyId);
						getApplicationContext().startService(gv);
					}
					// Each company's download is started once, not again on later passes.
					myCompanyIds.clear();
				}catch (Exception ex){
					Log.w(TAG, "Failed to start downloading offers for my samy company", ex);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "We couldn't update NEW CompanyDetails to the Database during Bootstrap", e);
			}
		}
	}
}
