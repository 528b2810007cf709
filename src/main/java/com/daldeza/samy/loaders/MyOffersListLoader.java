package com.daldeza.samy.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.HashMap;
import java.util.List;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.VoucherDetails;

/**
 * Loads the user's offers grouped by company, each company mapped to its list of vouchers.
 */
public class MyOffersListLoader
		extends
		AsyncTaskLoader<HashMap<CompanyDetails, List<VoucherDetails>>> {
	private static final String TAG = MyOffersListLoader.class
			.getSimpleName();

	/**
	 * Last map loaded or delivered; reused on start and cleared on reset.
	 */
	private HashMap<CompanyDetails, List<VoucherDetails>> cachedResult;

	public MyOffersListLoader(Context context) {
		super(context);
	}

	/**
	 * Public so callers can read the last map without starting a load.
	 */
	public HashMap<CompanyDetails, List<VoucherDetails>> getCachedResult() {
		return cachedResult;
	}

	public void setCachedResult(
			HashMap<CompanyDetails, List<VoucherDetails>> cachedResult) {
		this.cachedResult = cachedResult;
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public HashMap<CompanyDetails, List<VoucherDetails>> loadInBackground() {
		try {
			DatabaseManager databaseManager = SamyDataManager
					.getDatabaseManager();
			// deliverResult caches the map on the main thread. Caching it here let onStartLoading
			// deliver it while the loader manager was still creating the loader, which throws.
			return databaseManager.getMySamyOffersMap();
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}

		// Returned only when the database call throws; the cached map is left as it was.
		return null;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(
			HashMap<CompanyDetails, List<VoucherDetails>> data) {
		Log.w(TAG, "> deliverResult()");
		// An abandoned loader delivers the cached map rather than the new one, and that map may be
		// null.
		if (isAbandoned()) {
			Log.w(TAG, "> isAbandoned()");
			// Even though the loader is abandoned, still deliver the cached data
			super.deliverResult(cachedResult);
			return;
		}

		// We have a new result, so store it in case we need it
		// again
		if (isReset()) {
			Log.w(TAG, "> isReset()");
			// A load that completes after a reset is not wanted: its map is released, not cached.
			if (data != null) {
				onReleaseResources(data);
			}
			return;
		}
		// The old map is kept until the new one has been delivered, then released.
		HashMap<CompanyDetails, List<VoucherDetails>> oldResult = cachedResult;
		cachedResult = data;
		if (isStarted()) {
			Log.w(TAG, "> isStarted()");
			// If the Loader is in a started state, deliver the results to
			// the client. The superclass method does this for us.
			super.deliverResult(cachedResult);
		}
		// Invalidate the old data as we don't need it any more.
		if (oldResult != null) {
			onReleaseResources(oldResult);
		}
	}

	@Override
	protected void onForceLoad() {
		Log.w(TAG, "> onForceLoad()");
		super.onForceLoad();
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		Log.w(TAG, "> onStartLoading()");
		// An empty map counts as no data, so it is not delivered here.
		if (cachedResult != null && !cachedResult.isEmpty()) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(cachedResult);
		}

		// An empty map also triggers a reload, so a user with no offers reloads on every start.
		if (takeContentChanged() || cachedResult == null
				|| cachedResult.isEmpty()) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(
			HashMap<CompanyDetails, List<VoucherDetails>> data) {
		Log.w(TAG, "> onCanceled()");
		super.onCanceled(data);
		// At this point we can release the resources associated with the data
		// if needed.
		onReleaseResources(data);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();
		Log.w(TAG, "> onReset()");
		// Ensure the loader is stopped
		onStopLoading();

		// After reset the next start always forces a load.
		cachedResult = null;
	}

	protected void onReleaseResources(
			HashMap<CompanyDetails, List<VoucherDetails>> data) {
		Log.w(TAG, "> onReleaseResources()");
		// For a simple map there is nothing to do. For something
		// like a Cursor, we would close it here.
	}
}
