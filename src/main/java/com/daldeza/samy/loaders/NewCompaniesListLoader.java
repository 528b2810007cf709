/*
 * Loads in the background the table of alerts paired with company details that the database
 * manager gives for new companies, then caches and returns it. An exception is logged and null is
 * returned instead. The type field is only kept for its accessors and plays no part in the load.
 */
package com.daldeza.samy.loaders;

import android.content.Context;
import android.util.Log;

import com.daldeza.samy.util.SamyDataManager;

import java.util.Hashtable;

import net.eldavan.webservice.AlertDetails;
import net.eldavan.webservice.CompanyDetails;

public class NewCompaniesListLoader extends SamyMapLoader< AlertDetails, CompanyDetails > {

    private static final String TAG = CategoryListLoader.class.getSimpleName();
    private String type;

    public NewCompaniesListLoader( Context context ) {
        super( context );
    }

    public String getType() {
        return type;
    }

    public void setType( String type ) {
        this.type = type;
    }

    @Override
    public Hashtable< AlertDetails, CompanyDetails > loadInBackground() {
        try {
            Hashtable< AlertDetails, CompanyDetails > result = SamyDataManager.getDatabaseManager().getAllNewCompaniesHashtable();
            setCachedResult( result );
            return ( getCachedResult() );
        } catch ( Exception ex ) {
            Log.e( TAG, "Error in loader: " + ex.getMessage(), ex );
            // deliverResult caches this null, so the next onStartLoading forces a new load.
            return ( null );
        }
    }

}
