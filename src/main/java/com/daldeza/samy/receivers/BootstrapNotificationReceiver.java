/*
 * Posts a "ready" notification when the bootstrap service reports completion. The base class turns
 * the service name passed by the constructor into action strings and calls the matching hook, so
 * only onComplete does anything here. Its notification cancels itself when tapped and opens the
 * main activity.
 */
package com.daldeza.samy.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.service.BootstrapIntentService;

/**
 * Bootstrap notification receiver inform user when complete
 *
 */
public class BootstrapNotificationReceiver extends SamyBroadcastReceiver {
    /**
     * One fixed id, so each new completion replaces the earlier notification instead of adding
     * another.
     */
    private static int NOTFIY_ID = 31337;

    /**
     * Simple reciever constructor to listen for the service callback
     */
    public BootstrapNotificationReceiver() {
        // The base class matches actions built from this name, so "<service name>.action.COMPLETE"
        // reaches onComplete.
        super(BootstrapIntentService.class.getName());
    }

    @Override
    protected void onStarted(Context context, Intent intent) {

    }

    @Override
    protected void onProgress(Context context, Intent intent) {

    }

    @Override
    protected void onRetry(Context context, Intent intent) {

    }

    @Override
    protected void onComplete(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(context);

        Intent startAppIntent = new Intent(context, SamyMainActivity.class);
        // These flags bring a running main activity forward rather than starting a second copy on
        // top.
        startAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // FLAG_UPDATE_CURRENT reuses the pending intent for request code 0 and updates its extras.
        PendingIntent pi = PendingIntent.getActivity(context, 0, startAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        b.setAutoCancel(true)
                .setDefaults(
                        Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis());

        b.setContentTitle(context.getResources().getString(R.string.samy_is_ready))
                .setContentText(context.getResources().getString(R.string.samy_is_ready_info))
                .setSmallIcon(R.drawable.ic_launcher);


        b.setContentIntent(pi);
        try {
            nm.notify(BootstrapNotificationReceiver.NOTFIY_ID, b.getNotification());
        } catch (SecurityException e) {

        }

        setResultData(null);
    }

    @Override
    protected void onIncomplete(Context context, Intent intent) {

    }

    @Override
    protected void onStopped(Context context, Intent intent) {

    }
}
