/*
 * Loads in the background the vouchers of one company, looked up by id, and keeps those with both
 * expiry flags false. When myOffers is set, it keeps only those also marked mySamy. The kept
 * vouchers are sorted with the voucher class's ascending date comparator. An exception is logged
 * and null is returned, which makes the next start load again.
 */
package com.daldeza.samy.loaders;

import android.content.Context;
import android.util.Log;

import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.VoucherDetails;

public class OfferListLoader extends SamyListLoader<VoucherDetails> {

    private static final String TAG = OfferListLoader.class.getSimpleName();
    private int companyId;
    private boolean myOffers;

    public OfferListLoader(Context context, int companyId) {
        super(context);
        this.companyId = companyId;
        // Without the flag, every unexpired voucher of the company is kept.
        this.myOffers = false;
    }

    public OfferListLoader(Context context, int companyId, boolean myOffers) {
        super(context);
        this.companyId = companyId;
        this.myOffers = myOffers;
    }

    @Override
    public List<VoucherDetails> loadInBackground() {
        try {
            CompanyDetails companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById( companyId );
            Collection<VoucherDetails> vouchers = SamyDataManager.getDatabaseManager().getVoucherDetails( companyDetails );
            VoucherDetails vd;
            ArrayList<VoucherDetails> voucherDetails = new ArrayList<VoucherDetails>();
            // A null collection fails here with a NullPointerException and ends in the catch.
            Iterator<VoucherDetails> iterator = vouchers.iterator();
            while ( iterator.hasNext() ) {
                vd = iterator.next();
                if ( !vd.isExpired() && !vd.isVoucherExpired() ) {
                    if ( !myOffers ) {
                        voucherDetails.add( vd );
                    } else {
                        if ( vd.isMySamy() ) {
                            voucherDetails.add( vd );
                        }
                    }
                }
            }
            // An empty list is returned as it is; SamyListLoader treats it like no result and
            // loads again at every start.
            Collections.sort( voucherDetails, VoucherDetails.COMPARATOR_DATE_ASC );
            // deliverResult caches the list on the main thread. Caching it here let onStartLoading
            // deliver it while the adapter that starts this loader was still being built.
            return ( voucherDetails );
        } catch ( Exception e ) {
            // Only the fixed text is logged, not the exception or its message.
            Log.e( TAG, "Unable to download Vouchers: " );
            return ( null );
        }
    }

}
