/*
 * Performs a bootstrap sequence on a worker thread: it registers the device and end user with the
 * server, reports the device language and refreshes the category list. Each stage is announced
 * through ordered broadcasts that carry a progress percentage. onHandleIntent drives the sequence
 * and repeats the whole chain until it succeeds or the retry budget is spent, then sends COMPLETE
 * or INCOMPLETE followed by STOPPED. The private steps share state through fields: initManagers
 * runs first, the two request builders fill the requests that fetchEndUser sends, and the later
 * steps read endUser. A company-details sync also splits requested ids into batches and fetches
 * them on a thread pool while reporting progress.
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
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.eldavan.webservice.Category;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.CompanySummary;
import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.request.CategoriesRequestModel;
import net.eldavan.webservice.request.CompanyDetailsRequestModel;
import net.eldavan.webservice.request.EndUserRequestModel;
import net.eldavan.webservice.request.LatestCategoryRevisionRequestModel;
import net.eldavan.webservice.request.SetEndUserDeviceRequestModel;
import net.eldavan.webservice.request.SetEndUserDeviceResponseModel;
import net.eldavan.webservice.request.SetLanguageRequestModel;
import net.eldavan.webservice.response.CategoriesResponseModel;
import net.eldavan.webservice.response.CompaniesResponseModel;
import net.eldavan.webservice.response.EndUserResponseModel;
import net.eldavan.webservice.response.LatestCategoryRevisionResponseModel;
import net.eldavan.webservice.response.SetLanguageResponseModel;

import org.apache.http.conn.HttpHostConnectException;

public class BootstrapIntentService extends IntentService {
	private static final String TAG = BootstrapIntentService.class.getSimpleName();

	/**
	 * Passed to every ordered broadcast sent here, so only receivers holding this permission get
	 * the lifecycle and progress events.
	 */
	public static String BOOTSTRAP_PERMISSION = "com.daldeza.samy.permission.BOOTSTRAP_PERMISSION";

	/**
	 * Action names are prefixed with the fully qualified class name, which keeps them distinct
	 * from BranchIntentService's actions that use the same suffixes.
	 */
	public static final String ACTION_STARTED = BootstrapIntentService.class.getName() + "." + "action.STARTED";
	public static final String ACTION_STOPPED = BootstrapIntentService.class.getName() + "." + "action.STOPPED";
	public static final String ACTION_PROGRESS = BootstrapIntentService.class.getName() + "." + "action.PROGRESS";
	public static final String ACTION_COMPLETE = BootstrapIntentService.class.getName() + "." + "action.COMPLETE";
	public static final String ACTION_RETRY = BootstrapIntentService.class.getName() + "." + "action.RETRY";
	public static final String ACTION_INCOMPLETE = BootstrapIntentService.class.getName() + "." + "action.INCOMPLETE";

	/**
	 * Maximum number of company ids per details request; partition uses it to split the id list.
	 */
	public static int BATCH_SIZE = 3;

	/**
	 * Matches all six actions so a receiver registered with it hears the full lifecycle; priority
	 * 1000 places such receivers early in the delivery order of ordered broadcasts.
	 */
	public static IntentFilter filter = new IntentFilter();

	static {
		filter.addAction(ACTION_STARTED);
		filter.addAction(ACTION_STOPPED);
		filter.addAction(ACTION_COMPLETE);
		filter.addAction(ACTION_INCOMPLETE);
		filter.addAction(ACTION_RETRY);
		filter.addAction(ACTION_PROGRESS);
		filter.setPriority(1000);
	}

	/**
	 * Filled by initManagers at the start of each attempt; every later step reads them, so it must
	 * run before the request builders and the server calls.
	 */
	private SamyDataManager dataManager;
	private DatabaseManager databaseManager;
	private Sync2Manager sync2Manager;

	/**
	 * Built on each attempt by buildDeviceRequest and then buildEndUserRequest; the end-user
	 * request is constructed from the device request, so that order matters. endUser holds the
	 * resolved user that the language, category and company requests are built from.
	 */
	private EndUserRequestModel endUserRequest;
	private SetEndUserDeviceRequestModel endUserDeviceRequest;
	private EndUserDetails endUser;

	public BootstrapIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without this extra the budget is 0, yet the do-while still makes one attempt, so
		// attempts total the larger of 1 and this value.
		int maxRetries = intent.getIntExtra("com.daldeza.samy.extra.EXTRA_MAX_RETRIES", 0);
		int retries = 0;
		Exception lastException = null;
		boolean success = false;

		final Location loc;
		// -1 marks a missing coordinate; a Location is built only when both values are present,
		// otherwise null tells the request builders to skip location data.
		final Double lat = intent.getDoubleExtra("latitude", -1);
		final Double lon = intent.getDoubleExtra("longitude", -1);
		Log.e(TAG, "LATLON: " + lat + "," + lon);
		// Taken once so every attempt stamps its requests with the same time.
		final Date now = new Date();
		if (lat != -1 && lon != -1) {
			loc = new Location(LocationManager.GPS_PROVIDER);
			loc.setLatitude(lat);
			loc.setLongitude(lon);
		} else {
			loc = null;
		}
		final Intent startedIntent = new Intent(ACTION_STARTED);
		startedIntent.setPackage("com.daldeza.samy");
		// Sent once, before the first attempt, not on each retry.
		sendOrderedBroadcast(startedIntent, BOOTSTRAP_PERMISSION);
		do {
			try {
				final Intent progressIntent = new Intent(ACTION_PROGRESS);
				progressIntent.setPackage("com.daldeza.samy");
				progressIntent.putExtra("com.daldeza.samy.extra.PROGRESS_VALUE", 10);
				sendOrderedBroadcast(progressIntent, BOOTSTRAP_PERMISSION);
				// Each attempt rebuilds the managers and requests from scratch, so a retry does
				// not reuse state from a failed run.
				initManagers();
				buildDeviceRequest(loc, now);
				buildEndUserRequest(loc, now);
				fetchEndUser();

				final Intent secondProgressIntent = new Intent(ACTION_PROGRESS);
				secondProgressIntent.setPackage("com.daldeza.samy");
				secondProgressIntent.putExtra("com.daldeza.samy.extra.PROGRESS_VALUE", 25);
				sendOrderedBroadcast(secondProgressIntent, BOOTSTRAP_PERMISSION);

				// Only a missing end user aborts the attempt; the steps below report failure
				// through their boolean results, which are logged but never trigger a retry.
				if (endUser == null) {
					throw new IllegalStateException("End User is NULL");
				}
				if (updateDeviceDetails())
					Log.i(TAG, "Device Details Updated");

				final Intent thirdProgressIntent = new Intent(ACTION_PROGRESS);
				thirdProgressIntent.setPackage("com.daldeza.samy");
				thirdProgressIntent.putExtra("com.daldeza.samy.extra.PROGRESS_VALUE", 50);
				sendOrderedBroadcast(thirdProgressIntent, BOOTSTRAP_PERMISSION);

				if (setUserLanguage())
					Log.i(TAG, "User Language Set");

				final Intent fourthProgressIntent = new Intent(ACTION_PROGRESS);
				fourthProgressIntent.setPackage("com.daldeza.samy");
				fourthProgressIntent.putExtra("com.daldeza.samy.extra.PROGRESS_VALUE", 75);
				sendOrderedBroadcast(fourthProgressIntent, BOOTSTRAP_PERMISSION);

				if (retrieveCategories())
					Log.i(TAG, "Categories Retrieved");

				final Intent fifthProgressIntent = new Intent(ACTION_PROGRESS);
				fifthProgressIntent.setPackage("com.daldeza.samy");
				fifthProgressIntent.putExtra("com.daldeza.samy.extra.PROGRESS_VALUE", 99);
				sendOrderedBroadcast(fifthProgressIntent, BOOTSTRAP_PERMISSION);

				// Reached only when no exception escaped the steps above, even if some of them
				// returned false.
				success = true;
			} catch (Exception e) {
				Log.e(TAG, "Bootstrap failed", e);
				lastException = e;
				try {
					// Pauses 5 s after each failed attempt before the loop condition is checked,
					// including after the last attempt.
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
					// sleep was interrupted, just carry on with life
				}
			} finally {
				// Counts the attempt and announces a retry only if another attempt will run; with
				// maxRetries 3 and constant failures, RETRY goes out with values 1 and 2, and the
				// third failure ends the loop.
				if (++retries < maxRetries && !success) {
					final Intent retryIntent = new Intent(ACTION_RETRY);
					retryIntent.putExtra("com.daldeza.samy.extra.RETRY_VALUE", retries);
					sendOrderedBroadcast(retryIntent, BOOTSTRAP_PERMISSION);
				}
			}
		} while (retries < maxRetries && !success);

		if (success) {
			final Intent completeIntent = new Intent(ACTION_COMPLETE);
			completeIntent.setPackage("com.daldeza.samy");
			sendOrderedBroadcast(completeIntent, BOOTSTRAP_PERMISSION);
		} else {
			// A host connection failure is stored under its own extra key so receivers can tell
			// network outages from other errors; either way the exception travels in the intent as
			// a Serializable.
			if (lastException instanceof HttpHostConnectException) {
				final Intent incompleteIntent = new Intent(ACTION_INCOMPLETE);
				incompleteIntent.setPackage("com.daldeza.samy");
				incompleteIntent.putExtra("com.daldeza.samy.extra.CONNECTION_ERROR", lastException);
				sendOrderedBroadcast(incompleteIntent, BOOTSTRAP_PERMISSION);
			} else {
				final Intent incompleteIntent = new Intent(ACTION_INCOMPLETE);
				incompleteIntent.setPackage("com.daldeza.samy");
				incompleteIntent.putExtra("com.daldeza.samy.extra.ERROR", lastException);
				sendOrderedBroadcast(incompleteIntent, BOOTSTRAP_PERMISSION);
			}
		}
		// STOPPED follows every run, whichever outcome was reported.
		final Intent stoppedIntent = new Intent(ACTION_STOPPED);
		stoppedIntent.setPackage("com.daldeza.samy");
		sendOrderedBroadcast(stoppedIntent, BOOTSTRAP_PERMISSION);
	}

	/**
	 * The manager instances come from SamyDataManager's static accessors, with getSamyDataManager
	 * called first and given the application context.
	 */
	protected void initManagers() {
		this.dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
		this.databaseManager = SamyDataManager.getDatabaseManager();
		this.sync2Manager = SamyDataManager.getSync2Manager();
	}

	/**
	 * Creates the device request from the application context and adds the location and time when
	 * a location is known; a failure while creating it leaves the field null.
	 */
	private void buildDeviceRequest(Location loc, Date time) {
		SetEndUserDeviceRequestModel devDetails;
		try {
			devDetails = SetEndUserDeviceRequestModel.CreateFromContext(getApplicationContext());
			if (loc != null)
				devDetails.updateFrom(loc, time);
		} catch (Exception e) {
			devDetails = null;
		}
		this.endUserDeviceRequest = devDetails;
		Log.i(TAG, "Device UUID:" + endUserDeviceRequest.getDeviceId());
	}

	/**
	 * Wraps the device request in the end-user request and, when a location is known, adds it and
	 * the time; any failure leaves endUserRequest null.
	 */
	private void buildEndUserRequest(Location loc, Date time) {
		EndUserRequestModel endUserRequest;
		try {
			endUserRequest = new EndUserRequestModel(endUserDeviceRequest);
			if (loc != null)
				endUserRequest.updateFrom(loc, time);
		} catch (Exception e) {
			endUserRequest = null;
		}
		this.endUserRequest = endUserRequest;
	}

	/**
	 * Starts from the locally stored user, then asks the server; the server copy replaces it in
	 * the database, in the data manager and in endUser only when the reply succeeds and differs
	 * from the stored one. Errors on either side are logged and swallowed, leaving the caller's
	 * null check to decide whether the attempt fails.
	 */
	private synchronized void fetchEndUser() {
		endUser = null;
		EndUserDetails tempEndUserDetails;

		try {
			endUser = dataManager.getEndUserDetails();
		} catch (Exception ex) {
			Log.e(TAG, "Database exception", ex);
		}

		try {
			EndUserResponseModel endUserResponse = sync2Manager.GetEndUser(endUserRequest);
			if (endUserResponse != null && endUserResponse.isSuccess()) {
				tempEndUserDetails = endUserResponse.convertToEndUserDetails();
				// Comparing with the stored copy avoids a database write when the server returns
				// the same user.
				if (tempEndUserDetails != null && !tempEndUserDetails.equals(dataManager.getEndUserDetails())) {
					Log.i(TAG, "USER UUID: " + tempEndUserDetails.getId());
					databaseManager.updateEndUserDetails(tempEndUserDetails);
					dataManager.setEndUserDetails(tempEndUserDetails);
					endUser = tempEndUserDetails;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Server error", ex);
		}
	}

	/**
	 * Asks the server for its latest category revision and downloads the full list only when the
	 * database holds no category or only older revisions. Returns true only when a non-empty list
	 * was stored; an up-to-date database, an empty reply or any error gives false.
	 */
	private synchronized boolean retrieveCategories() {
		try {
			LatestCategoryRevisionRequestModel catReq = new LatestCategoryRevisionRequestModel();
			catReq.updateFrom(endUser);
			LatestCategoryRevisionResponseModel catResp = sync2Manager.GetLatestCategoryRevision(catReq);
			if (catResp != null) {
				int currentCategoryRevision = catResp.getRevision();
				Category newestSavedCategory = databaseManager.getNewestCategoryRevision();
				// With a stored revision of 5 and a server revision of 5 the download is skipped;
				// a stored revision of 4 fetches the list.
				if (newestSavedCategory != null && newestSavedCategory.getRevision() >= currentCategoryRevision) {
					Log.i(TAG, "Categories in the DB are in sync with the server revision");
				} else {
					CategoriesRequestModel request = new CategoriesRequestModel();
					request.updateFrom(endUser);
					CategoriesResponseModel response = sync2Manager.GetCategories(request);
					if (response.getCategories() != null && !response.getCategories().isEmpty()) {
						List<Category> categories = response.getCategories();
						// Every downloaded category is marked selected before it is saved.
						for (Category cat : categories)
							cat.setSelected(true);
						databaseManager.updateCategoryCollection(categories);
						// Notify the category loaders that their data changed
						SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChanged(
								SamyLoaderConstants.LOADER_COMPANY_CATEGORY_LIST, getClass());
						SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChanged(
								SamyLoaderConstants.LOADER_OFFER_CATEGORY_LIST, getClass());
						return true;
					} else {
						Log.i(TAG, "Categories were empty or null");
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getting Categories: ", e);
		}
		return false;
	}

	/**
	 * Sends the device details; any exception is swallowed and reported as false, so this step
	 * never fails the attempt.
	 */
	private synchronized boolean updateDeviceDetails() {
		boolean result = false;
		try {
			SetEndUserDeviceResponseModel setEndUserDeviceResponse = sync2Manager
					.SetEndUserDeviceDetails(endUserDeviceRequest);

			if (setEndUserDeviceResponse != null && setEndUserDeviceResponse.isSuccess())
				result = true;
		} catch (Exception e) {
			// Don't worry about this if it fails
		}
		return result;
	}

	/**
	 * Sends the default locale's language code for endUser, which the caller has already checked
	 * is non-null. On success the code is also saved on the user in the database; a missing reply
	 * or an error returns false.
	 */
	private synchronized boolean setUserLanguage() {
		boolean result = false;
		try {
			Locale currentLocale = Locale.getDefault();
			String Language = currentLocale.getLanguage();
			SetLanguageRequestModel setLanguageRequest = new SetLanguageRequestModel();
			setLanguageRequest.updateFrom(endUser);
			// The server receives the code upper-cased, for example "en" as "EN", while the user
			// record keeps the form that Locale returned.
			setLanguageRequest.setCode(Language.toUpperCase());
			Log.i(TAG, "Current Language: " + Language);
			SetLanguageResponseModel setLanguageResponse = sync2Manager.SetLanguage(setLanguageRequest);
			if (setLanguageResponse != null) {
				if (setLanguageResponse.isSuccess()) {
					result = true;
					// The end user was fetched before the language was set, so the stored copy
					// takes the new language here (onResume compares it with the device's).
					endUser.setLanguageCode(Language);
					databaseManager.updateEndUserDetails(endUser);
				}
			} else {
				Log.e(TAG, "Unable Bootstrap NO response from server");
			}
		} catch (Exception ex) {
			Log.e(TAG, "Unable to create SetLanguageRequestModel", ex);
		}
		return result;
	}

	/**
	 * Splits the ids into consecutive runs of BATCH_SIZE, with the remainder in the last run: 7
	 * ids with size 3 give index ranges [0,3), [3,6) and [6,7). The runs are subList views of the
	 * given list, and an empty list gives no runs.
	 */
	private List<List<Integer>> partition(List<Integer> companyIds) {
		// Partition the companies into smaller lists
		int partitionSize = BATCH_SIZE;
		final List<List<Integer>> partitions = new LinkedList<List<Integer>>();
		for (int i = 0; i < companyIds.size(); i += partitionSize) {
			partitions.add(companyIds.subList(i, i + Math.min(partitionSize, companyIds.size() - i)));
		}
		return partitions;
	}

	/**
	 * Deletes stored companies that are no longer active, then fetches in batches on a thread pool
	 * only the ids that are missing or whose revision differs, broadcasting progress meanwhile.
	 * Returns false when the sync throws, when re-reading the stored details fails, or when none
	 * are stored; otherwise true.
	 */
	private synchronized boolean getCompanyDetailsThreaded() {
		List<CompanyDetails> storedCompanyDetails = null;
		// Verify Company Details in the database
		try {
			storedCompanyDetails = databaseManager.getAllCompanyDetails();
		} catch (Exception ex) {
			Log.e(TAG, "Database exception", ex);
		}
		// An unreadable store counts as empty, so every active company is fetched.
		if (storedCompanyDetails == null) {
			storedCompanyDetails = new ArrayList<CompanyDetails>();
		}
		try {
			// Get active companies from server and update company details table
			CompaniesResponseModel activeCompanies = dataManager.syncGetCompanies();
			if (activeCompanies != null && activeCompanies.getCompanies() != null) {
				// Build array of active company ids
				ArrayList<Integer> activeCompanyIds = new ArrayList<Integer>();
				for (CompanySummary cs : activeCompanies.getCompanies()) {
					activeCompanyIds.add(cs.getCompanyId());
				}
				// Verify stored company details exist in active company summaries
				SparseArray<CompanyDetails> companyDetailsMap = new SparseArray<CompanyDetails>();
				// A stored company absent from the active list is deleted; the rest are indexed by
				// id for the revision check.
				for (CompanyDetails cd : storedCompanyDetails) {
					if (!activeCompanyIds.contains(cd.getId())) {
						databaseManager.deleteCompanyDetails(cd);
					} else {
						companyDetailsMap.put(cd.getId(), cd);
					}
				}
				// Build a Request Model for stored Company Details
				CompanyDetailsRequestModel request = new CompanyDetailsRequestModel();
				request.updateFrom(endUser);
				// Check matching details by revision
				for (CompanySummary cs : activeCompanies.getCompanies()) {
					CompanyDetails thisCompanyDetail = companyDetailsMap.get(cs.getCompanyId());
					if (thisCompanyDetail != null) {
						// A matching revision skips the company; any difference, or a company that
						// is not stored, adds its id to the request.
						if (cs.getRevision().equals(thisCompanyDetail.getRevision())) {
							// do nothing, this company is all good
							continue;
						} else {
							Log.d(TAG, "Company details out of sync, have " + thisCompanyDetail.getRevision()
									+ ", should have " + cs.getRevision() + " for id " + cs.getCompanyId());
						}
					} else {
						Log.d(TAG, "Company details not stored, retrieving for id " + cs.getCompanyId());
					}
					request.addCompanyId(cs.getCompanyId());
				}
				// Make a request to server to sync company details if necessary
				if (request != null && request.getCompanyIds() != null && request.getCompanyIds().size() > 0) {
					List<List<Integer>> partitions = partition(request.getCompanyIds());
					List<CompanyDetailsRequestModel> requests = new ArrayList<CompanyDetailsRequestModel>(
							partitions.size());
					for (List<Integer> partition : partitions) {
						CompanyDetailsRequestModel partitionRequest = new CompanyDetailsRequestModel();
						// Each batch request is built from the data manager's stored end user.
						partitionRequest.updateFrom(dataManager.getEndUserDetails());
						partitionRequest.setCompanyIds(partition);
						requests.add(partitionRequest);
					}
					try {
						// Ten core threads with an unbounded queue; each batch becomes one
						// GetCompanyDetailsCallable with a sequential id, and shutdown lets the
						// queued batches finish while accepting no new ones.
						ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 100, 1, TimeUnit.SECONDS,
								new LinkedBlockingQueue<Runnable>());
						int id = 0;
						for (CompanyDetailsRequestModel req : requests) {
							executor.submit(new GetCompanyDetailsCallable(getApplicationContext(), req, id++));
						}
						executor.shutdown();
						int inacurateTimeS = 0;
						long startTime = (new Date()).getTime();
						// Polls once a second until every batch finishes, broadcasting completed
						// over total tasks as a percentage plus the number of polls; with 2 of 3
						// done, integer division gives 2*100/3 = 66.
						while (!executor.isTerminated()) {
							executor.awaitTermination(1, TimeUnit.SECONDS);
							inacurateTimeS += 1;
							final int progress = Math
									.round(executor.getCompletedTaskCount() * 100 / executor.getTaskCount());
							final Intent progressIntent = new Intent(ACTION_PROGRESS);
							progressIntent.setPackage("com.daldeza.samy");
							progressIntent.putExtra("com.daldeza.samy.extra.PROGRESS_VALUE", progress);
							progressIntent.putExtra("com.daldeza.samy.extra.PROGRESS_TIME_ELAPSSED", inacurateTimeS);
							sendOrderedBroadcast(progressIntent, BOOTSTRAP_PERMISSION);
						}
						long endTime = (new Date()).getTime();
						long elapsed = endTime - startTime;
					} catch (Exception e2) {
						Log.e(TAG,
								"Unexpected error in syncActiveCompaniesWithDatabase: "
										+ e2.getMessage(),
								e2);
						return false;
					}
					try {
						// Re-read so the final emptiness check sees the freshly fetched details.
						storedCompanyDetails = databaseManager.getAllCompanyDetails();
					} catch (Exception ex) {
						Log.e(TAG, "Database exception", ex);
						return false;
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG,
					"Unexpected error in syncActiveCompaniesWithDatabase: " + ex.getMessage(),
					ex);
			return false;
		}
		if (storedCompanyDetails == null || storedCompanyDetails.isEmpty()) {
			return false;
		}
		return true;
	}
}
