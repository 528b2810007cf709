package com.daldeza.samy.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.daldeza.samy.util.SamyDataManager;

import java.util.List;

import net.eldavan.webservice.CompanyDetails;

/**
 * Loads company details for the chosen categories and caches the last list for reuse on restart.
 */
public class CompanyDetailsListLoader extends
		AsyncTaskLoader<List<CompanyDetails>> {
	private static final String TAG = CompanyDetailsListLoader.class
			.getSimpleName();

	private SamyDataManager dataManager;
	private List<CompanyDetails> lastCompanyDetails;

	public CompanyDetailsListLoader(Context context) {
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
			// The start time is kept to log how long the load took in milliseconds.
			long start = System.currentTimeMillis();
			Log.d(TAG, "loadInBackground: " + start/1000);
			lastCompanyDetails = dataManager
					.getAllCompanyDetailsByChosenCategories();
			long time = System.currentTimeMillis() - start;
			Log.d(TAG, "Time took: " + time);
			// If the data manager returns null, size() throws here and the previous list is
			// returned.
			Log.i(TAG, "Got Company details: " + lastCompanyDetails.size());
		} catch (Exception e) {
			// The exception itself is not logged; the previous list, possibly null, is returned.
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
		// An abandoned loader delivers the cached list; the log line throws if nothing is cached
		// yet.
		if (isAbandoned()) {
			Log.i(TAG,
					"Loader isAbandoned ignore and deliver result, probably onResume() got called: "
							+ lastCompanyDetails.size());
			// Even though the loader is abandoned, still deliver the cached data
			super.deliverResult(lastCompanyDetails);
			return;
		}

		if (isReset()) 
		{
			// A load that completes after a reset is not wanted: it is released, not cached.
			if (companyDetails != null) {
				onReleaseResources(companyDetails);
			}
			return;
		}

		// We have a new result, so store it in case we need it again
		List<CompanyDetails> oldCompanyDetails = lastCompanyDetails; 
		// The new list replaces the cache before delivery so a later start sees it.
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

		// An empty cached list is not delivered and is treated the same as no data.
		if (lastCompanyDetails != null && !lastCompanyDetails.isEmpty()) {
			deliverResult(lastCompanyDetails);
		}

		// Loads again when the content changed or no non-empty list is cached.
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

		// After reset the next start always forces a load.
		lastCompanyDetails = null;
	}

	protected void onReleaseResources(List<CompanyDetails> companyDetails) {
		// For a simple List<> there is nothing to do. For something
		// like a Cursor, we would close it here.
	}

}
