/*
 * Single shared wrapper around the support LoaderManager of one activity. startLoader initialises
 * a loader by id, records ids from LOADER_DYNAMIC upward as dynamic, and clears a pending flag for
 * that id. notifyDataChanged tells an existing loader its content changed; when the loader is
 * missing and nothing is running, it may record the id as pending instead. notifyDataChangedOnAll
 * repeats this for every fixed id and every recorded dynamic id. The instance stays bound to the
 * activity it was first built with until getInstance is called with reset set.
 */
package com.daldeza.samy.loaders;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings( "unchecked" )
public class SamyLoaderManager {

	private static String TAG = SamyLoaderManager.class.getSimpleName();

	private static SamyLoaderManager sInstance;
	private LoaderManager loaderManager;
	/**
	 * Maps a loader id to whether a change arrived while that loader did not exist; startLoader
	 * sets a true entry back to false.
	 */
	private ConcurrentHashMap< Integer, Boolean > loaderUpdatePending;
	private Context context;
    /**
     * Used as a set: key and value are both the loader id.
     */
    private ConcurrentHashMap< Integer, Integer > dynamicLoaders;

	private SamyLoaderManager( Context context ) {
		// Any context that is not a SherlockFragmentActivity makes this cast throw
		// ClassCastException.
		loaderManager = ( ( SherlockFragmentActivity ) context ).getSupportLoaderManager();
		LoaderManager.enableDebugLogging( true );
		loaderUpdatePending = new ConcurrentHashMap< Integer, Boolean >();
		this.context = context;
        this.dynamicLoaders = new ConcurrentHashMap< Integer, Integer >();
	}

	/**
	 * The context is ignored once an instance exists, so a later activity still gets the manager
	 * bound to the first one.
	 */
	public static SamyLoaderManager getInstance( Context context ) {
		if ( sInstance == null ) {
			sInstance = new SamyLoaderManager( context );
		}
		return ( sInstance );
	}

	public static SamyLoaderManager getInstance( Context context, boolean reset ) {
		if ( sInstance == null || reset ) {
			sInstance = new SamyLoaderManager( context );
		}
		return ( sInstance );
	}

	private Loader< ? > getLoader( int loaderId ) {
		return loaderManager.getLoader( loaderId );
	}

	private void resetLoaderManager() {
		// Re-reads the loader manager from the stored activity; the stored context itself is not
		// changed.
		loaderManager = ( ( SherlockFragmentActivity ) context ).getSupportLoaderManager();
	}

	public synchronized void startLoader( int loaderId, LoaderManager.LoaderCallbacks< ? > callback ) {
		if ( loaderManager != null ) {
            // For example, id 2005 is recorded as dynamic and id 1004 is not.
            if ( loaderId >= SamyLoaderConstants.LOADER_DYNAMIC ) {
                if ( this.dynamicLoaders.containsKey( loaderId ) == false ) {
                    this.dynamicLoaders.put( loaderId, loaderId );
                }
            }
			// initLoader reuses a loader already registered under this id and asks callback to
			// create one only when there is none.
			Loader< ? > loader = loaderManager.initLoader( loaderId, null, callback );
			if ( loader != null ) {
				if ( loaderUpdatePending.containsKey( loaderId ) ) {
					Boolean isPending = loaderUpdatePending.get( loaderId );
					if ( isPending.booleanValue() ) {
						// removes any pending jobs
						loaderUpdatePending.replace( loaderId, false );
					}
				}
				// If the loader returned has not been started, the manager is fetched again and
				// initLoader is repeated on it.
				if ( !loader.isStarted() ) {
					resetLoaderManager();
					loaderManager.initLoader( loaderId, null, callback );
				}
			} else {
				Log.e( TAG, "Unable to find loader: " + loaderId );
			}
		} else {
			Log.e( TAG, "Unable to start loader: " + loaderId );
		}
	}

	/**
	 * Enforces a new load of the data, or queues the update if the loader doesn't exist.
	 * 
	 * @param loaderId
	 * @param caller
	 */
	public synchronized void notifyDataChanged( int loaderId, Class< ? > caller ) {

		if ( getLoader( loaderId ) != null ) {
			// onContentChanged makes a started loader load again at once; an unstarted one keeps
			// the change for takeContentChanged, which the Samy loaders check in onStartLoading.
			getLoader( loaderId ).onContentChanged();
		} else {
			// While any loader is running, a change for a missing loader is not queued.
			if ( !loaderManager.hasRunningLoaders() ) {
				if ( loaderUpdatePending.containsKey( loaderId ) ) {
					Boolean isPending = loaderUpdatePending.get( loaderId );
					if ( isPending.booleanValue() ) {
						Log.i( TAG, ">> UPDATED queued message: " + loaderId + " from " + caller.getSimpleName() );
						loaderUpdatePending.replace( loaderId, true );
					}
				} else {
					Log.i( TAG, ">> queued NEW message: " + loaderId + " from " + caller.getSimpleName() );
					loaderUpdatePending.put( loaderId, true );
				}
			}
		}
	}

	public void destroyLoader( int loaderId ) {
        loaderManager.destroyLoader( loaderId );
	}

	public synchronized void notifyDataChangedOnAll( Class< ? > caller ) {
        // Fixed ids come first, then dynamic ones, each under the rules of notifyDataChanged.
        for ( int loaderId : SamyLoaderConstants.ALL_CONSTANTS ) {
            notifyDataChanged( loaderId, caller );
        }
        if ( this.dynamicLoaders == null || this.dynamicLoaders.isEmpty() ) {
            return;
        }
        Iterator< Integer > iterator = this.dynamicLoaders.keySet().iterator();
        while ( iterator.hasNext() ) {
            int loaderId = iterator.next();
            notifyDataChanged( loaderId, caller );
        }
    }

    /**
     * Ids stay in dynamicLoaders after their loaders are destroyed, so notifyDataChangedOnAll
     * still visits them and finds no loader.
     */
    public void destroyDynamicLoaders() {
        if ( this.dynamicLoaders == null || this.dynamicLoaders.isEmpty() ) {
            return;
        }
        Iterator< Integer > iterator = this.dynamicLoaders.keySet().iterator();
        while ( iterator.hasNext() ) {
            int loaderId = iterator.next();
            destroyLoader( loaderId );
        }
    }

}
