/*
 * Fetches the active region from the database manager in the background and caches it, so
 * SamyLoader can redeliver it; a null region makes each start reload.
 */
package com.daldeza.samy.loaders;

import android.content.Context;

import com.daldeza.samy.util.SamyDataManager;

import net.eldavan.webservice.Region;

public class RegionLoader extends SamyLoader< Region > {

    public RegionLoader( Context context ) {
        super( context );
    }

    @Override
    public Region loadInBackground() {
        setCachedResult( SamyDataManager.getDatabaseManager().getActiveRegion() );
        return ( getCachedResult() );
    }

}
