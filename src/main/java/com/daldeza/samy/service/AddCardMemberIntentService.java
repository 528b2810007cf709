package com.daldeza.samy.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import java.util.Date;
import java.util.List;

import net.eldavan.webservice.FieldSubmission;
import net.eldavan.webservice.request.AddCardMemberRequestModel;
import net.eldavan.webservice.response.AddCardMemberResponseModel;

/**
 * Sends the add card member request with the user submitted fields to the server
 */
public class AddCardMemberIntentService extends IntentService {

    private static final String TAG = AddCardMemberIntentService.class.getSimpleName();
    /**
     * Action broadcast when the service starts
     */
    public static final String ACTION_STARTED = AddCardMemberIntentService.class.getName() + "." + "action.STARTED";

    /**
     * Action broadcast when the service stops
     */
    public static final String ACTION_STOPPED = AddCardMemberIntentService.class.getName() + "." + "action.STOPPED";

    /**
     * Action for service progress checks
     */
    public static final String ACTION_PROGRESS = AddCardMemberIntentService.class.getName() + "." + "action.PROGRESS";

    /**
     * Action for the complete service call
     */
    public static final String ACTION_COMPLETE = AddCardMemberIntentService.class.getName() + "." + "action.COMPLETE";

    /**
     * Action for the retry service call
     */
    public static final String ACTION_RETRY = AddCardMemberIntentService.class.getName() + "." + "action.RETRY";

    /**
     * Action for an incomplete call
     */
    public static final String ACTION_INCOMPLETE = AddCardMemberIntentService.class.getName() + "." + "action.INCOMPLETE";
    /**
     * Card ID sent to the server
     */
    public static final String EXTRA_CARD_ID = AddCardMemberIntentService.class.getName() + ".extra.CARD_ID";

    /**
     * Send the request revision code to server
     */
    public static final String EXTRA_REVISION = AddCardMemberIntentService.class.getName() + ".extra.REVISION";

    /**
     * Send the request user submitted fields to the server
     */
    public static final String EXTRA_FIELD_SUBMISSIONS = AddCardMemberIntentService.class.getName() + ".extra.FIELD_SUBMISSIONS";

    /**
     * Quick service filter for all actions
     */
    public static IntentFilter filter = new IntentFilter();

    static {
        // This filter covers all six states, so a receiver registered with it gets every lifecycle
        // broadcast.
        filter.addAction(ACTION_STARTED);
        filter.addAction(ACTION_STOPPED);
        filter.addAction(ACTION_COMPLETE);
        filter.addAction(ACTION_INCOMPLETE);
        filter.addAction(ACTION_RETRY);
        filter.addAction(ACTION_PROGRESS);

    }

    private SamyDataManager dataManager;
    private Sync2Manager sync2Manager;

    /**
     * Init the data and sync managers
     */
    protected void initManagers() {
        this.dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
        this.sync2Manager = SamyDataManager.getSync2Manager();
    }

    /**
     * Constructor starts the service
     */
    public AddCardMemberIntentService() {
        super(TAG);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link //stopSelf}.
     *
     * @param intent The value passed to {@link
     *               //Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // STARTED is broadcast before the managers are set up, so listeners are told even if setup
        // fails.
        Intent broadcast_start_intent = new Intent(ACTION_STARTED);
        sendBroadcast(broadcast_start_intent);
        initManagers();
        try {
            Bundle data = intent.getExtras();
            // Missing extras count as a failure and lead to an INCOMPLETE broadcast.
            if (data == null)
                throw new IllegalStateException("EMPTY SUBMISSIONS: " + EXTRA_FIELD_SUBMISSIONS);

            List<FieldSubmission> submission = data.getParcelableArrayList(EXTRA_FIELD_SUBMISSIONS);
            // A missing card ID or revision reads as 0 instead of failing.
            int cardId = data.getInt(EXTRA_CARD_ID);
            int revision = data.getInt(EXTRA_REVISION);
            if (submission == null || submission.isEmpty())
                throw new IllegalStateException("EMPTY PARCELABLE SUBMISSIONS: " + EXTRA_FIELD_SUBMISSIONS);


            AddCardMemberRequestModel request = new AddCardMemberRequestModel();
            request.updateFrom(this.dataManager.getEndUserDetails());

            // getDouble never returns null; a missing key gives 0.0, so the request takes the
            // location only when both keys are present.
            Double lat = data.getDouble("latitude");
            Double lon = data.getDouble("longitude");
            // The same timestamp is attached to the location when it is applied to the request.
            Date d = new Date();
            Location l = new Location("gps");
            l.setLatitude(lat);
            l.setLongitude(lon);
            if (data.containsKey("latitude") && data.containsKey("longitude")) {
                l.setLatitude(lat);
                l.setLongitude(lon);
                request.updateFrom(l, d);
            }
            request.setSubmittedFields(submission);
            request.setCardId(cardId);
            request.setRevision(revision);


            AddCardMemberResponseModel addCardMember = sync2Manager.AddCardMember(request);


            if (addCardMember == null) {
                // goes to receivers as an unknown error
                Log.e(TAG, "request failed persiting for later");
                // A null response is turned into an exception so receivers see it as an INCOMPLETE
                // state.
                throw new IllegalStateException("addCardMember is NULL ");
            }

            if (!addCardMember.isSuccess()) {
                // A server-side refusal is carried in the error extra together with the server's
                // message.
                throw new IllegalStateException("addCardMember is FAILED " + addCardMember.getMessage());
            }

            Intent broadcast_complete_intent = new Intent(ACTION_COMPLETE);
            sendBroadcast(broadcast_complete_intent);

        } catch (Exception e) {
            Log.e(TAG, AddCardMemberIntentService.class.getSimpleName() + " FAILED", e);
            Intent broadcast_incomplete_intent = new Intent(ACTION_INCOMPLETE);
            // The exception is sent as a Serializable extra, so receivers can read what caused the
            // failure.
            broadcast_incomplete_intent.putExtra("com.daldeza.samy.extra.ERROR", e);
            sendBroadcast(broadcast_incomplete_intent);
        }

        // STOPPED is always broadcast last, after either COMPLETE or INCOMPLETE.
        Intent broadcast_stop_intent = new Intent(ACTION_STOPPED);
        sendBroadcast(broadcast_stop_intent);
    }
}
