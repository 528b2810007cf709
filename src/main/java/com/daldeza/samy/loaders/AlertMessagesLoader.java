package com.daldeza.samy.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.daldeza.samy.util.SamyDataManager;

import java.util.Arrays;
import java.util.List;

import net.eldavan.webservice.AlertDetails;

/**
 * Loads alerts of type "message" and "special offer", either for all companies or for one company.
 */
public class AlertMessagesLoader extends AsyncTaskLoader<List<AlertDetails>> {
	private static final String TAG = AlertMessagesLoader.class.getSimpleName();

	private SamyDataManager dataManager;
	private List<AlertDetails> loadedAlertDetails;
	/**
	 * When null, alerts for all companies are loaded; otherwise only those for this company id.
	 */
	private Integer companyDetailsId;

	public AlertMessagesLoader(Context context) {
		super(context);
		dataManager = SamyDataManager.getSamyDataManager(context);
		loadedAlertDetails = null;
	}

	/**
	 * Use this constructor to limit the results to one company.
	 */
	public AlertMessagesLoader(Context context, Integer companyDetailsId) {
		super(context);
		dataManager = SamyDataManager.getSamyDataManager(context);
		loadedAlertDetails = null;
		this.companyDetailsId = companyDetailsId;
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public List<AlertDetails> loadInBackground() {
		Log.i(TAG, getClass().getSimpleName() + " loadInBackground() ");
		// A null result from the data manager makes size() throw below, and the previous list is
		// kept.
		try {
			// Only these two alert types are requested; other types never appear in this loader's
			// result.
			List<String> types = Arrays.asList(
					"message",
					"special offer");
			if (companyDetailsId == null) {
				loadedAlertDetails = dataManager
						.getAlertDetailsByTypes(types);
				Log.i(TAG, "Got Alert details for all: "
						+ loadedAlertDetails.size());
			} else {
				loadedAlertDetails = dataManager
						.getAlertDetailsByTypesAndCompany(types, companyDetailsId);
				Log.i(TAG, "Got Alert details for company "
						+ companyDetailsId + ": "
						+ loadedAlertDetails.size());
			}
		} catch (Exception e) {
			// On failure the previous list, possibly null, is returned.
			Log.i(TAG, "Unable to load AlertDetails", e);
		}

		return loadedAlertDetails;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(List<AlertDetails> alertDetails) {
		Log.d(TAG, "> deliverResult()");
		// An abandoned loader delivers the cached list rather than the new one; logging the size
		// throws if no list is cached.
		if (isAbandoned()) {
			Log.w(TAG, "> isAbandoned()");
			Log.d(TAG,
					"Loader isAbandoned ignore and deliver result, probably onResume() got called: "
							+ loadedAlertDetails.size());
			// Even though the loader is abandoned, still deliver the cached data
			super.deliverResult(loadedAlertDetails);
			return;
		}

		// We have a new result, so store it in case we need it
		// again
		if (isReset()) {
			Log.d(TAG, "> isReset()");
			// A load that completes after a reset is not wanted: it is released, not cached.
			if (alertDetails != null) {
				onReleaseResources(alertDetails);
			}
			return;
		}
		// The previous list is kept until the new one has been delivered so it can then be
		// released.
		List<AlertDetails> oldAlertDetails = loadedAlertDetails;
		loadedAlertDetails = alertDetails;
		if (isStarted()) {
			Log.d(TAG, "> isStarted()");
			// If the Loader is in a started state, deliver the results to
			// the client. The superclass method does this for us.
			super.deliverResult(loadedAlertDetails);
		}
		// Invalidate the old data as we don't need it any more.
		if (oldAlertDetails != null) {
			onReleaseResources(oldAlertDetails);
		}
	}

	@Override
	protected void onForceLoad() {
		Log.d(TAG, "> onForceLoad()");
		super.onForceLoad();
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		Log.d(TAG, "> onStartLoading()");

		// Only a non-empty cached list is delivered right away.
		if (loadedAlertDetails != null && !loadedAlertDetails.isEmpty()) {
			Log.d(TAG, "onStartLoading deliver result");
			deliverResult(loadedAlertDetails);
		}

		// An empty or missing cache, or a content change, always triggers a fresh load.
		if (takeContentChanged() || loadedAlertDetails == null
				|| loadedAlertDetails.isEmpty()) {
			Log.d(TAG, "onStartLoading Forced load");
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		Log.d(TAG, "> onStopLoading()");
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(List<AlertDetails> alertDetails) {
		Log.d(TAG, "> onCanceled()");
		super.onCanceled(alertDetails);
		// At this point we can release the resources associated with the data
		// if needed.
		onReleaseResources(alertDetails);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();
		Log.d(TAG, "> onReset()");
		// Ensure the loader is stopped
		onStopLoading();

		// Clearing the cache means the next start reloads from the data manager.
		loadedAlertDetails = null;
	}

	protected void onReleaseResources(List<AlertDetails> alertDetails) {
		Log.d(TAG, "> onReleaseResources()");
		// For a simple List<> there is nothing to do. For something
		// like a Cursor, we would close it here.
	}
}
