package com.daldeza.samy.receivers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daldeza.samy.fragments.SamyBaseListFragment;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.MembershipCardIntentService;

/**
 * Membership card receiver
 *
 */
public class MembershipCardReceiver extends SamyBroadcastReceiver {
    private String parent;

    /**
     * Simple receiver constructor to listen for broadcasts
     *
     * @param parent The call parent
     * @param frag   The loading state fragment
     */
    public MembershipCardReceiver(String parent, SamyBaseListFragment frag) {
        // This passes the fragment to the base class as its loading-state listener.
        super(MembershipCardIntentService.class.getName(), frag);
        this.parent = parent;
    }

    /**
     * Simple receiver constructor to listen for broadcasts
     *
     * @param parent The call parent
     */
    public MembershipCardReceiver(String parent) {
        super(MembershipCardIntentService.class.getName());
        this.parent = parent;
    }

    @Override
    protected void onStarted(Context context, Intent intent) {
        Log.e(getClass().getSimpleName(), "onStarted");
    }

    @Override
    protected void onProgress(Context context, Intent intent) {
        Log.e(getClass().getSimpleName(), "onProgress");
    }

    @Override
    protected void onRetry(Context context, Intent intent) {
        Log.e(getClass().getSimpleName(), "onRetry");
    }

    @Override
    protected void onComplete(Context context, Intent intent) {
        Log.e(getClass().getSimpleName(), "onComplete from " + parent);
        // Each of these loaders is told its data changed, so it reloads after a card
        // update.
        SamyLoaderManager.getInstance(context).notifyDataChanged(SamyLoaderConstants.LOADER_MEMBERSHIP_CARDS_LIST, getClass());
        SamyLoaderManager.getInstance(context).notifyDataChanged(SamyLoaderConstants.LOADER_COMPANY_DETAILS, getClass());
        SamyLoaderManager.getInstance(context).notifyDataChanged(SamyLoaderConstants.LOADER_COMPANY_DETAILS_LIST, getClass());
    }

    @Override
    protected void onIncomplete(Context context, Intent intent) {
        Log.e(getClass().getSimpleName(), "onIncomplete");
    }

    @Override
    protected void onStopped(Context context, Intent intent) {
        Log.e(getClass().getSimpleName(), "onStopped");
    }
}
