/*
 * Base for loaders whose result is a list: subclasses supply loadInBackground, and this class
 * keeps the last delivered list. When the loader starts again it replays a non-empty cached list,
 * and it forces a load when the content changed or the list is null or empty. For example, a load
 * that returns zero items is never replayed and runs again on every start. deliverResult caches
 * each new list, passes it on only while started, and then hands the replaced list to
 * onReleaseResources. Stopping cancels a running load, and reset also drops the cache.
 */
package com.daldeza.samy.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.List;

public abstract class SamyListLoader< T > extends AsyncTaskLoader< List< T > > {

	/**
	 * Same tag string as SamyLoader and SamyMapLoader, so all three log under one name.
	 */
	protected final static String TAG = SamyLoader.class.getSimpleName();
	
	private List< T > cachedResult;
	
	public SamyListLoader( Context context ) {
		super( context );
	}
	
	public List< T > getCachedResult() {
		return cachedResult;
	}

	public void setCachedResult( List< T > cachedResult ) {
		this.cachedResult = cachedResult;
	}
	
	@Override
	public abstract List< T > loadInBackground();
	
	@Override
	public void deliverResult( List< T > data ) {
		
		Log.w( TAG, "> deliverResult()" );
		
		// An abandoned loader sends on the previous cache; the newly loaded data is neither kept
		// nor released.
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
		
		// The old list is released only after the new one has been delivered, so the receiver
		// already holds the new list.
		List< T > oldResult = cachedResult;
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
	public void onCanceled( List< T > data ) {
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

	protected void onReleaseResources( List< T > data ) {
		Log.w( TAG, "> onReleaseResources()" );
	}
	
}
