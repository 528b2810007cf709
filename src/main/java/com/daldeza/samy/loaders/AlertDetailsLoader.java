package com.daldeza.samy.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.daldeza.samy.util.SamyDataManager;

import java.util.List;

import net.eldavan.webservice.AlertDetails;

/**
 * Loads all alert details and keeps the last list so a restarted loader can hand it back without
 * reloading.
 */
public class AlertDetailsLoader extends AsyncTaskLoader<List<AlertDetails>> {
	private static final String TAG = AlertDetailsLoader.class.getSimpleName();

	private SamyDataManager dataManager;
	private List<AlertDetails> lastAlertDetails;

	public AlertDetailsLoader(Context context) {
		super(context);
		dataManager = SamyDataManager.getSamyDataManager(context);
		lastAlertDetails = null;
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public List<AlertDetails> loadInBackground() {
		Log.i(TAG, getClass().getSimpleName() + " loadInBackground() ");
		// On failure the exception is logged and the previous list, possibly null, is returned
		// unchanged.
		try {
			lastAlertDetails = dataManager.getAllAlertDetails();
			// If getAllAlertDetails() returns null, size() throws here and the catch keeps the
			// previous list.
			Log.i(TAG, "Got Alert details: " + lastAlertDetails.size());
		} catch (Exception e) {
			Log.i(TAG, "Unable to download AlertDetails", e);
		}

		return lastAlertDetails;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(List<AlertDetails> alertDetails) {
		Log.d(TAG, "> deliverResult()");
		// An abandoned loader hands back the cached list instead of the one passed in; the log
		// line throws if the cache is still null.
		if (isAbandoned()) {
			Log.w(TAG, "> isAbandoned()");
			Log.d(TAG,
					"Loader isAbandoned ignore and deliver result, probably onResume() got called: "
							+ lastAlertDetails.size());
			// Even though the loader is abandoned, still deliver the cached data
			super.deliverResult(lastAlertDetails);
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
		// Keep the old list until the new one has been delivered, then release it.
		List<AlertDetails> oldAlertDetails = lastAlertDetails;
		lastAlertDetails = alertDetails;
		if (isStarted()) {
			Log.d(TAG, "> isStarted()");
			// If the Loader is in a started state, deliver the results to
			// the client. The superclass method does this for us.
			super.deliverResult(lastAlertDetails);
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

		// A cached non-empty list is sent at once; an empty list is treated as no data.
		if (lastAlertDetails != null && !lastAlertDetails.isEmpty()) {
			Log.d(TAG, "onStartLoading deliver result");
			deliverResult(lastAlertDetails);
		}

		// A reload happens when content changed or nothing usable is cached, so an empty result is
		// fetched again on every start.
		if (takeContentChanged() || lastAlertDetails == null
				|| lastAlertDetails.isEmpty()) {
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

		// Dropping the cache makes the next start always force a load.
		lastAlertDetails = null;
	}

	protected void onReleaseResources(List<AlertDetails> alertDetails) {
		Log.d(TAG, "> onReleaseResources()");
		// For a simple List<> there is nothing to do. For something
		// like a Cursor, we would close it here.
	}
}
