/*
 * Downloads a company's vouchers, or a single voucher, from the web service on the IntentService
 * worker thread, one intent at a time. For a company it fetches the server's voucher summaries and
 * compares their ids and revisions with the vouchers stored for that company. It deletes stored
 * vouchers the server no longer lists and queues a GetVoucherDetailsCallable on a thread pool for
 * each new or changed voucher. The pool and its task list are kept in fields, so a stop intent
 * handled in onStartCommand on the main thread can cancel them while onHandleIntent waits for the
 * pool to finish. Loaders are notified as downloads complete and again at the end.
 */
package com.daldeza.samy.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.util.SparseArray;

import com.daldeza.samy.async.GetVoucherDetailsCallable;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.VoucherDetails;
import net.eldavan.webservice.VoucherSummary;
import net.eldavan.webservice.request.VoucherDetailsRequestModel;
import net.eldavan.webservice.request.VouchersRequestModel;
import net.eldavan.webservice.response.VouchersResponseModel;

public class DownloadVoucherDetailsIntentService extends IntentService {
	private static final String TAG = DownloadVoucherDetailsIntentService.class.getSimpleName();

	/**
	 * Each action name is this class's full name plus a suffix, so it stays distinct from the
	 * same-named actions of the other services.
	 */
	public static final String ACTION_STARTED = DownloadVoucherDetailsIntentService.class.getName() + "." + "action.STARTED";
	public static final String ACTION_STOPPED = DownloadVoucherDetailsIntentService.class.getName() + "." + "action.STOPPED";
	/**
	 * onStartCommand compares incoming actions with this string case-insensitively; since it is
	 * built from DownloadCompanyDetailsIntentService's name, a stop intent must carry that exact
	 * string.
	 */
	public static final String ACTION_STOP = DownloadCompanyDetailsIntentService.class.getName() + "." + "action.STOP";
	public static final String ACTION_PROGRESS = DownloadVoucherDetailsIntentService.class.getName() + "." + "action.PROGRESS";
	public static final String ACTION_COMPLETE = DownloadVoucherDetailsIntentService.class.getName() + "." + "action.COMPLETE";
	public static final String ACTION_RETRY = DownloadVoucherDetailsIntentService.class.getName() + "." + "action.RETRY";
	public static final String ACTION_INCOMPLETE = DownloadVoucherDetailsIntentService.class.getName() + "." + "action.INCOMPLETE";

    /**
     * Receivers register with this filter; it holds six of the actions above, and ACTION_STOP is
     * not among them.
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
	
	private SamyDataManager dataManager;
	private DatabaseManager databaseManager;
	private Sync2Manager sync2Manager;

	/**
	 * A new pool is created for each download run; stopAllDownloads reads it from the main thread
	 * while the worker thread is blocked waiting on it.
	 */
	private ThreadPoolExecutor executor;
	/**
	 * Tasks of the latest run, kept so that each one can be cancelled with interruption.
	 */
	private List<FutureTask<Boolean>> futureTasks;

	/**
	 * Each manager is set only while it is still null, so later intents handled by the same
	 * service instance reuse it; dataManager is fetched first, with the application context.
	 */
	protected void initManagers() {
		if (dataManager == null) {
			dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
		}
		if (databaseManager == null) {
			databaseManager = SamyDataManager.getDatabaseManager();
		}
		if (sync2Manager == null) {
			sync2Manager = SamyDataManager.getSync2Manager();
		}
	}

	/**
	 * Does nothing until a run has created a pool. Cancelling every task and then calling
	 * shutdownNow makes the pool terminate, which ends the worker's wait loop; in the company case
	 * the run then still starts AlertsIntentService and notifies the loaders.
	 */
	protected void stopAllDownloads() {
		if (executor != null) {
			if (futureTasks != null) {
				for (FutureTask<Boolean> task : futureTasks) {
					task.cancel(true);
				}
			}
			executor.shutdownNow();
		}
	}

	public DownloadVoucherDetailsIntentService() {
		super(TAG);
	}

	/**
	 * A stop is acted on here, on the main thread, since the worker would reach the stop intent
	 * only after the running download has finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_STOP.equalsIgnoreCase(intent.getAction())) {
			stopAllDownloads();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			initManagers();
			// A positive company id takes precedence; the voucher id extra is read only when the
			// company id is missing or not positive, and with neither extra nothing is downloaded.
			int companyId = intent.getIntExtra(CompanyDetails.class.getName(), 0);
			if (companyId > 0) {
				downloadVoucherDetails(companyId);
			} else {
				int voucherId = intent.getIntExtra(VoucherDetails.class.getName(), 0);
				if (voucherId > 0) {
					downloadVoucherDetail(voucherId);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Works in three steps: ask the server which vouchers the company has, reconcile that list
	 * with the stored vouchers, then download details of new or changed vouchers in parallel and
	 * block until all finish. If the server call returns null or no success, nothing is stored or
	 * deleted. Errors are logged, not rethrown.
	 */
	public void downloadVoucherDetails(int companyId) {
		EndUserDetails endUserDetails = databaseManager.getEndUserDetails();
		VouchersRequestModel voucherSummaryRequest = new VouchersRequestModel();
		voucherSummaryRequest.updateFrom(endUserDetails);
		voucherSummaryRequest.addCompanyId(companyId);
		try {
			VouchersResponseModel getVouchers = SamyDataManager.getSync2Manager().GetVouchers(voucherSummaryRequest);
			if (getVouchers != null && getVouchers.isSuccess()) {
				CompanyDetails companyDetails = databaseManager.getCompanyDetailsById(companyId);
				Collection<VoucherDetails> companyVoucherDetails = companyDetails.getVouchers();
				List<VoucherSummary> vouchersSummaries = getVouchers.getVouchers();
				if (vouchersSummaries != null && !vouchersSummaries.isEmpty()) {
					// Keyed by voucher id, so a voucher the server lists twice yields only one
					// request.
					SparseArray<VoucherDetailsRequestModel> requests = new SparseArray<VoucherDetailsRequestModel>(vouchersSummaries.size());
					if (companyVoucherDetails != null && !companyVoucherDetails.isEmpty()) {
						// Stored vouchers the server still lists
						int listed = 0;
						// Example: the server lists ids 1, 2 and 3 with 2 at a new revision, and
						// vouchers 2 and 4 are stored. Requests are built for 1 and 3 (not found)
						// and for 2 (revision differs). listed ends at 1, and since 2 stored is
						// more than 1 listed, voucher 4 is deleted below.
						for (VoucherSummary vs : vouchersSummaries) {
							boolean found = false;
							for (VoucherDetails cvd : companyVoucherDetails) {
								if (vs.getId().equals(cvd.getId())) {
									found = true;
									listed++;
									// Revisions are compared with equals, so any difference, not
									// only a newer revision, triggers a download.
									if (!vs.getRevision().equals(cvd.getRevision())) {
										Log.w(TAG, "Voucher Revision UPDATE: " + vs.getRevision() + "!=" + cvd.getRevision());
										VoucherDetailsRequestModel vReq = new VoucherDetailsRequestModel();
										vReq.updateFrom(endUserDetails);
										vReq.addVoucherId(vs.getId());
										requests.put(vs.getId(), vReq);
									} else {
										Log.d(TAG, "Voucher Revision Same: " + vs.getRevision() + "=" + cvd.getRevision());
									}
								}
							}
							if (!found) {
								Log.w(TAG, "Voucher NOT FOUND Download UPDATE: " + vs.getRevision() + "!=" + vs.getId());
								VoucherDetailsRequestModel vReq = new VoucherDetailsRequestModel();
								vReq.updateFrom(endUserDetails);
								vReq.addVoucherId(vs.getId());
								requests.put(vs.getId(), vReq);
							}
						}
						// Deletion runs when some stored voucher is not among those returned, also
						// when the server lists as many or more, e.g. one id replaced by another.
						if (companyVoucherDetails.size() > listed) {
							// Delete stored offers the server no longer returns
							int diff = companyVoucherDetails.size() - listed;
							Log.e(TAG, "Deleting diff: " + diff + " old offers");
							List<VoucherDetails> deletedOffers = new ArrayList<VoucherDetails>();
							for (VoucherDetails cvd : companyVoucherDetails) {
								boolean found = false;
								for (VoucherSummary vs : vouchersSummaries) {
									if (cvd.getId().equals(vs.getId())) {
										found = true;
										break;
									}
								}
								if (!found) {
									try {
										// A failed delete is logged, and the remaining stored
										// vouchers are still checked.
										databaseManager.deleteVoucherDetails(cvd);
									} catch (Exception ex) {
										Log.e(TAG, "Delete offer error: " + ex.getMessage(), ex);
									}
								}

							}
							// Loaders are refreshed now, so views drop the deleted vouchers before
							// any download starts.
							SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChangedOnAll(getClass());
						}
					} else {
						// With nothing stored for the company, every listed voucher is requested.
						Log.d(TAG, "All NEW vouchers Download: " + vouchersSummaries.size() + " vouchers");
						for (VoucherSummary vs : vouchersSummaries) {
							VoucherDetailsRequestModel vReq = new VoucherDetailsRequestModel();
							vReq.updateFrom(endUserDetails);
							vReq.addVoucherId(vs.getId());
							requests.put(vs.getId(), vReq);
						}
					}
					if (requests.size() > 0) {
						futureTasks = new ArrayList<FutureTask<Boolean>>();
						int corePoolSize = 10;
						int maximumPoolSize = 100;
						long keepAliveTime = 1; // 1 second(s)
						// The LinkedBlockingQueue is unbounded, so at most the 10 core threads run
						// tasks and the rest wait in the queue; idle threads end after one second.
						executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
						for (int i = 0; i < requests.size(); i++) {
							int key = requests.keyAt(i);
							VoucherDetailsRequestModel req = requests.get(key);
							FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new GetVoucherDetailsCallable(
									getApplicationContext(), req, companyId));
							// submit wraps the FutureTask in another task; the FutureTask itself
							// is kept in futureTasks so stopAllDownloads can cancel it.
							executor.submit(futureTask);
							futureTasks.add(futureTask);
						}
						Log.d(TAG, "Queued Threads: " + requests.size());
						// shutdown lets queued tasks finish but accepts no new ones, and the
						// isTerminated loop below depends on that to end.
						executor.shutdown();
						long completed = 0;
						// Blocks the worker thread and samples the completed count once a second.
						// A multiple of 5 that is passed between two samples causes no refresh,
						// and a count that stays at a multiple of 5 refreshes on each sample.
						while (!executor.isTerminated()) {
							executor.awaitTermination(1, TimeUnit.SECONDS);
							completed = executor.getCompletedTaskCount();
							// Refresh the loaders every 5 completed downloads
							if (completed > 1 && completed % 5 == 0) {
								SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChangedOnAll(getClass());
							}
							Log.w(TAG, "Completed tasks: " + completed);
						}
						// AlertsIntentService is started only after a run that queued at least one
						// download.
						Intent updateAlerts = new Intent(getApplicationContext(), AlertsIntentService.class);
						getApplicationContext().startService(updateAlerts);
						SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChangedOnAll(getClass());
						return;
					} else {
						Log.d(TAG, "No Voucher Updates!");
					}
				} else {
					// No offers received for companyId
					if (companyVoucherDetails != null) {
						// The server succeeded but listed no vouchers, so every stored voucher of
						// the company is deleted. Unlike the loop above, a failed delete here
						// skips the rest and goes to the outer catch.
						Log.e(TAG, "Deleting ALL old offers");
						for (VoucherDetails cvd : companyVoucherDetails) {
							databaseManager.deleteVoucherDetails(cvd);
						}
						Log.e(TAG,
								"Deleted " + companyVoucherDetails.size() + " old offers for company (" + companyId + ")" + companyDetails.getTitle());
						SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChangedOnAll(getClass());
						return;
					}
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "Exception: ", ex);
		}
	}

    /**
     * Downloads one voucher by id with the same pool-and-wait pattern as downloadVoucherDetails,
     * but without comparing against stored data; the callable gets -1 where a company id would go,
     * and AlertsIntentService is not started.
     */
    public void downloadVoucherDetail(int voucherId) {
        EndUserDetails endUserDetails = databaseManager.getEndUserDetails();
        try {
            SparseArray<VoucherDetailsRequestModel> requests = new SparseArray<VoucherDetailsRequestModel>(1);
            VoucherDetailsRequestModel vReq = new VoucherDetailsRequestModel();
            vReq.updateFrom(endUserDetails);
            vReq.addVoucherId(voucherId);
            requests.put(voucherId, vReq);
            if (requests.size() > 0) {
                futureTasks = new ArrayList<FutureTask<Boolean>>();
                int corePoolSize = 10;
                int maximumPoolSize = 100;
                long keepAliveTime = 1; // 1 second(s)
                executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                for (int i = 0; i < requests.size(); i++) {
                    int key = requests.keyAt(i);
                    VoucherDetailsRequestModel req = requests.get(key);
                    FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new GetVoucherDetailsCallable(
                            getApplicationContext(), req, -1));
                    executor.submit(futureTask);
                    futureTasks.add(futureTask);
                }
                Log.d(TAG, "Queued Threads: " + requests.size());
                executor.shutdown();
                long completed = 0;
                while (!executor.isTerminated()) {
                    executor.awaitTermination(1, TimeUnit.SECONDS);
                    completed = executor.getCompletedTaskCount();
                    // Refresh the loaders every 5 completed downloads
                    if (completed > 1 && completed % 5 == 0) {
                        SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChangedOnAll(getClass());
                    }
                    Log.w(TAG, "Completed tasks: " + completed);
                }
                SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChangedOnAll(getClass());
            } else {
                Log.d(TAG, "No Voucher Updates!");
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: ", ex);
        }
    }
}
