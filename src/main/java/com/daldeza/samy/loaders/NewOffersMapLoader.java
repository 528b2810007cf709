/*
 * Builds in the background a table from voucher alerts to the voucher details they point to,
 * keeping only vouchers that exist and have not expired. A positive company id limits the alerts
 * to that company; zero or less takes every voucher alert. A non-empty alert list yields a cached
 * table, which may still be empty after filtering. No alerts, or an exception, yields null.
 */
package com.daldeza.samy.loaders;

import android.content.Context;
import android.util.Log;

import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.Hashtable;
import java.util.List;

import net.eldavan.webservice.AlertDetails;
import net.eldavan.webservice.VoucherDetails;

public class NewOffersMapLoader extends SamyMapLoader< AlertDetails, VoucherDetails > {

    private SamyDataManager dataManager;
    private DatabaseManager databaseManager;
    private int companyId;

    public NewOffersMapLoader( Context context, int companyId ) {
        super( context );
        dataManager = SamyDataManager.getSamyDataManager( context );
        databaseManager = SamyDataManager.getDatabaseManager();
        this.companyId = companyId;
    }

    @Override
    public Hashtable< AlertDetails, VoucherDetails > loadInBackground() {
        try {
            List< AlertDetails > alertDetails;
            Log.e( TAG, ">> CompanyId" + this.companyId );
            if ( this.companyId > 0 ) {
                alertDetails = databaseManager.getAlertDetailsByTypeAndCompanyId( "voucher", this.companyId );
            } else {
                alertDetails = databaseManager.getAllAlertDetailsByType( "voucher" );
            }
            if ( alertDetails != null && !alertDetails.isEmpty() ) {
                // Sized to the alert count, which is an upper bound because filtering only drops
                // entries.
                Hashtable< AlertDetails, VoucherDetails > map = new Hashtable< AlertDetails, VoucherDetails >( alertDetails.size() );
                for ( AlertDetails alert : alertDetails ) {
                    // The alert's reference id is used as the voucher id; a voucher the data
                    // manager cannot find is skipped without a log line of its own.
                    Integer id = alert.getReferenceId();
                    VoucherDetails vd = dataManager.getVoucherDetailsById( id );
                    Log.e( TAG, "Loading AlertDetails" + alert.getTitle() + " = # " + alert.getReferenceId() + " " + vd );
                    if ( vd != null ) {
                        // If either expiry flag is true, the alert stays out of the table.
                        if ( !vd.isExpired() && !vd.isVoucherExpired() ) {
                            map.put( alert, vd );
                        } else {
                            Log.e( TAG, "Ignore Alert, offer is expired! = " + vd.getName() );
                        }
                    }
                }
                // An empty table here, like null, makes SamyMapLoader.onStartLoading force a
                // reload at the next start.
                setCachedResult( map );
                return ( getCachedResult() );
            }
        } catch ( Exception ex ) {
            Log.e( TAG, "Error: " + ex.getMessage(), ex );
        }
        Log.e( TAG, "Loading AlertDetails returns null" );
        return ( null );
    }

}
