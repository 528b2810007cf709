package com.daldeza.samy.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.daldeza.samy.util.SamyDataManager;

import java.util.List;

import net.eldavan.webservice.CompanyDetails;

/**
 * Loads the companies in the user's own list and caches the last result.
 */
public class MyCompanyDetailsListLoader extends
		AsyncTaskLoader<List<CompanyDetails>> {
	private static final String TAG = MyCompanyDetailsListLoader.class
			.getSimpleName();

	private SamyDataManager dataManager;
	private List<CompanyDetails> lastCompanyDetails;

	public MyCompanyDetailsListLoader(Context context) {
		super(context);
		dataManager = SamyDataManager.getSamyDataManager(context);
		lastCompanyDetails = null;
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public List<CompanyDetails> loadInBackground() {
		try {
			// A null return makes size() throw below, and the earlier list is returned instead.
			lastCompanyDetails = dataManager.getAllCompaniesInMySamy();
			Log.i(TAG, "Got Company details: " + lastCompanyDetails.size());
		} catch (Exception e) {
			// The exception is not logged; the earlier list, possibly null, is returned.
			Log.e(TAG, "Unable to download companydetails: ");
		}

		return lastCompanyDetails;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(List<CompanyDetails> companyDetails) {
		// An abandoned loader delivers the cached list instead of the one passed in.
		if (isAbandoned()) {
			// Even though the loader is abandoned, still deliver the cached data
			super.deliverResult(lastCompanyDetails);
			return;
		}

		if (isReset()) {
			// A load that completes after a reset is not wanted: it is released, not cached.
			if (companyDetails != null) {
				onReleaseResources(companyDetails);
			}
			return;
		}

		// We have a new result, so store it in case we need it again
		List<CompanyDetails> oldCompanyDetails = lastCompanyDetails;
		// The new list becomes the cache before delivery so restarts can reuse it.
		lastCompanyDetails = companyDetails;
		if (isStarted()) {
			// If the Loader is in a started state, deliver the results
			// to the client. The superclass method does this for us.
			super.deliverResult(lastCompanyDetails);
		}
		// Invalidate the old data as we don't need it any more.
		if (oldCompanyDetails != null) {
			onReleaseResources(oldCompanyDetails);
		}

	}

	@Override
	protected void onForceLoad() {
		super.onForceLoad();
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {

		// Only a non-empty cached list is delivered immediately.
		if (lastCompanyDetails != null && !lastCompanyDetails.isEmpty()) {
			deliverResult(lastCompanyDetails);
		}

		// An empty or missing cache, or a content change, forces a new load.
		if (takeContentChanged() || lastCompanyDetails == null
				|| lastCompanyDetails.isEmpty()) {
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
	public void onCanceled(List<CompanyDetails> companyDetails) {
		super.onCanceled(companyDetails);
		// At this point we can release the resources associated with the data
		// if needed.
		onReleaseResources(companyDetails);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// Clearing the cache makes the next start load from scratch.
		lastCompanyDetails = null;
	}

	protected void onReleaseResources(List<CompanyDetails> companyDetails) {
		// For a simple List<> there is nothing to do. For something
		// like a Cursor, we would close it here.
	}

}
