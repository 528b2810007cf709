/*
 * Base for loaders whose result is a Hashtable, with the same lifecycle as SamyListLoader. The
 * last delivered table is cached; on start a non-empty table is replayed, and a load is forced
 * when the content changed or the table is null or empty. deliverResult passes a new table on only
 * while started and then hands the replaced table to onReleaseResources, which here only logs.
 * Stopping cancels a running load, and reset also clears the cache so the next start loads afresh.
 */
package com.daldeza.samy.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;

public abstract class SamyMapLoader< K, V > extends AsyncTaskLoader< Hashtable< K, V > > {

	protected final static String TAG = SamyLoader.class.getSimpleName();

	private Hashtable< K, V > cachedResult;

	public SamyMapLoader( Context context ) {
		super( context );
	}

	public Hashtable< K, V > getCachedResult() {
		return cachedResult;
	}

	public void setCachedResult( Hashtable< K, V > cachedResult ) {
		this.cachedResult = cachedResult;
	}

	@Override
	public abstract Hashtable< K, V > loadInBackground();

	@Override
	public void deliverResult( Hashtable< K, V > data ) {

		Log.w( TAG, "> deliverResult()" );

		// An abandoned loader sends on the previous cache; the new table is neither cached nor
		// released.
		if ( isAbandoned() ) {
			Log.w( TAG, "> isAbandoned()" );
			super.deliverResult( cachedResult );
			return;
		}

		if ( isReset() ) {
			Log.w( TAG, "> isReset()" );
			// A load that completes after a reset is not wanted: it is released, not cached.
			if ( data != null ) {
				onReleaseResources( data );
			}
			return;
		}

		Hashtable< K, V > oldResult = cachedResult;
		cachedResult = data;

		if ( isStarted() ) {
			Log.w( TAG, "> isStarted()" );
			super.deliverResult( cachedResult );
		}

		if ( oldResult != null ) {
			onReleaseResources( oldResult );
		}

	}

	@Override
	protected void onForceLoad() {
		Log.w( TAG, "> onForceLoad()" );
		super.onForceLoad();
	}

	@Override
	protected void onStartLoading() {

		Log.w( TAG, "> onStartLoading()" );

		// An empty table is not replayed; together with the check below, a load that yields no
		// entries runs again on each start.
		if ( cachedResult != null && !cachedResult.isEmpty() ) {
			Log.e( TAG, "onStartLoading deliverResult" );
			deliverResult( cachedResult );
		}

		if ( takeContentChanged() || cachedResult == null || cachedResult.isEmpty() ) {
			Log.e( TAG, "onStartLoading forcedLoad" );
			forceLoad();
		}

	}

	@Override
	protected void onStopLoading() {
		Log.w( TAG, "> onStopLoading()" );
		cancelLoad();
	}

	@Override
	public void onCanceled( Hashtable< K, V > data ) {
		Log.w( TAG, "> onCanceled()" );
		super.onCanceled( data );
		onReleaseResources( data );
	}

	@Override
	protected void onReset() {

		super.onReset();
		Log.w( TAG, "> onReset()" );

		onStopLoading();

		cachedResult = null;

	}

	/**
	 * Takes a Map, so it accepts the Hashtables that deliverResult and onCanceled pass to it.
	 */
	protected void onReleaseResources( Map< K, V > data ) {
		Log.w( TAG, "> onReleaseResources()" );
	}

}
