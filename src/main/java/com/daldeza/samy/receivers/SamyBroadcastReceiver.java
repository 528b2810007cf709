package com.daldeza.samy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.daldeza.samy.interfaces.SamyLoadingState;

/**
 * Simple receiver class to listen for server actions
 *
 */
public abstract class SamyBroadcastReceiver
        extends BroadcastReceiver {

    /**
     * Fragment parent
     */
    protected SamyLoadingState frag;

    /**
     * Service class to register
     */
    protected String serviceClass;

    /**
     * Simple reciever constructor to listen for the service callback
     *
     * @param serviceClass The service class to monitor the broadcast for
     */
    public SamyBroadcastReceiver(String serviceClass) {
        this.serviceClass = serviceClass;
        // With no loading-state listener, frag is null, and subclasses must check for that before
        // using it.
        this.frag = null;
    }

    /**
     * Simple reciever constructor to listen for the service callback
     *
     * @param serviceClass The service class to monitor the broadcast for
     * @param frag         The state return
     */
    public SamyBroadcastReceiver(String serviceClass, SamyLoadingState frag) {
        this.serviceClass = serviceClass;
        this.frag = frag;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null) {
            // Actions are matched as "<service class name>.action.<STATE>", which must equal the
            // constants the service broadcasts. A null action throws a NullPointerException here.
            if (intent.getAction().equals(serviceClass + "." + "action.STARTED")) {
                onStarted(context, intent);
            } else if (intent.getAction().equals(
                    serviceClass + "." + "action.PROGRESS")) {
                onProgress(context, intent);
            } else if (intent.getAction().equals(
                    serviceClass + "." + "action.RETRY")) {
                onRetry(context, intent);
            } else if (intent.getAction().equals(
                    serviceClass + "." + "action.COMPLETE")) {
                onComplete(context, intent);
            } else if (intent.getAction().equals(
                    serviceClass + "." + "action.INCOMPLETE")) {
                onIncomplete(context, intent);
            } else if (intent.getAction().equals(
                    serviceClass + "." + "action.STOPPED")) {
                // An action that matches none of these is ignored without any log.
                onStopped(context, intent);
            }
        } else {
            // With a null context no callback runs, so subclasses can rely on a non-null context.
            Log.e(getClass().getSimpleName(), "Context is NULL ignore broadcast!");
        }
    }

    /**
     * Called when the service call is started
     *
     * @param context The application context
     * @param intent  The intent
     */
    protected abstract void onStarted(Context context, Intent intent);

    /**
     * Called when the service makes progress
     *
     * @param context The application context
     * @param intent  The intent
     */
    protected abstract void onProgress(Context context, Intent intent);

    /**
     * Called when there is a retry event on the service call
     *
     * @param context The application context
     * @param intent  The intent
     */
    protected abstract void onRetry(Context context, Intent intent);

    /**
     * Called when the request is completed
     *
     * @param context The application context
     * @param intent  The intent
     */
    protected abstract void onComplete(Context context, Intent intent);

    /**
     * Called when the request is not complete
     *
     * @param context The application context
     * @param intent  The intent
     */
    protected abstract void onIncomplete(Context context, Intent intent);

    /**
     * Called when the service processing chain has stopped for the intent
     *
     * @param context The call context
     * @param intent  The intent
     */
    protected abstract void onStopped(Context context, Intent intent);
}
