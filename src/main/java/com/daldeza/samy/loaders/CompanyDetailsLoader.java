package com.daldeza.samy.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.daldeza.samy.util.SamyDataManager;

import net.eldavan.webservice.CompanyDetails;

/**
 * Loads one company's details by id and caches the object for the next start.
 */
public class CompanyDetailsLoader extends AsyncTaskLoader<CompanyDetails> {
	/**
	 * The log tag is taken from OfferListLoader, so messages appear under that name.
	 */
	private static final String TAG = OfferListLoader.class.getSimpleName();

	private SamyDataManager dataManager;
	private CompanyDetails companyDetails;
	private int id;
	
	
	/**
	 * The id is fixed for the loader's lifetime; a different company needs a new loader.
	 */
	public CompanyDetailsLoader(Context context, int id) {
		super(context);
		dataManager = SamyDataManager.getSamyDataManager(context);
		companyDetails = null;
		this.id = id;
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public CompanyDetails loadInBackground() {
		try {
			// Stored in the field so onStartLoading can deliver it without reloading.
			companyDetails = dataManager.getCompanyDetailsById(id);
			return companyDetails;
		} catch (Exception e) {
			// The exception is not logged; the field keeps the earlier value and null is returned.
			Log.e(TAG, "Unable to download companyDetails: ");
		}
		return null;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(CompanyDetails details) {
		if (isReset()) {
			if (details != null) {
				onReleaseResources(details);
			}
		}
		// Both variables point at the incoming object, so the release below runs on the data just
		// delivered.
		CompanyDetails oldCompanyDetails = details;
		companyDetails = details;

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to
			// the client. The superclass method does this for us.
			super.deliverResult(companyDetails);
		}

		if (oldCompanyDetails != null) {
			onReleaseResources(oldCompanyDetails);
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {

		// Any cached object is delivered at once before deciding whether to reload.
		if (companyDetails != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(companyDetails);
		}

		// A reload happens only when content changed or nothing has been loaded yet.
		if (takeContentChanged() || companyDetails == null) {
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
	public void onCanceled(CompanyDetails details) {
		super.onCanceled(details);
		
		// At this point we can release the resources associated with the data
		// if needed.
		onReleaseResources(details);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		// Unlike the list loaders, the cached object is not cleared here, so a later start
		// delivers it again.
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();
	}

	protected void onReleaseResources(CompanyDetails details) {
		// Nothing to release for a plain data object.
	}

}
