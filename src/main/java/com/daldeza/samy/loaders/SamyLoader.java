/*
 * Base for loaders with a single result of any type, following the same lifecycle as
 * SamyListLoader without its logging. The last delivered value is cached and replayed on start,
 * and a load is forced when there is none or the content changed. deliverResult passes a new value
 * on only while the loader is started and hands the value it replaces to onReleaseResources. Reset
 * cancels work and drops the cache.
 */
package com.daldeza.samy.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class SamyLoader< T > extends AsyncTaskLoader< T > {

    private static final String TAG = SamyLoader.class.getSimpleName();

    private T cachedResult;

    public SamyLoader( Context context ) {
        super( context );
    }

    public T getCachedResult() {
        return ( cachedResult );
    }

    public void setCachedResult( T cachedResult ) {
        this.cachedResult = cachedResult;
    }

    @Override
    public abstract T loadInBackground();

    @Override
    public void deliverResult( T data ) {

        // After abandonment, the cached value is sent on and the fresh data is dropped without
        // release.
        if ( isAbandoned() ) {
            super.deliverResult( cachedResult );
            return;
        }

        if ( isReset() ) {
            // A load that completes after a reset is not wanted: it is released, not cached.
            if ( data != null ) {
                onReleaseResources( data );
            }
            return;
        }

        T oldResult = cachedResult;
        cachedResult = data;

        if ( isStarted() ) {
            super.deliverResult( cachedResult );
        }

        if ( oldResult != null ) {
            onReleaseResources( oldResult );
        }

    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
    }

    @Override
    protected void onStartLoading() {
        if ( cachedResult != null ) {
            deliverResult( cachedResult );
        }

        // Unlike the list and map variants, a non-null value that is empty does not force a
        // reload; only null or a content change does.
        if ( takeContentChanged() || cachedResult == null ) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled( T data ) {
        super.onCanceled( data );
        onReleaseResources( data );
    }

    @Override
    protected void onReset() {

        super.onReset();

        onStopLoading();

        cachedResult = null;

    }

    /**
     * Empty hook for subclasses whose results hold resources; it receives replaced, canceled and
     * late results.
     */
    protected void onReleaseResources( T data ) {

    }
}
