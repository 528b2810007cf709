/*
 * Lists new offer alerts for one company, fed by a NewOffersMapLoader whose Hashtable of alert to
 * voucher is turned into rows sorted unread first and then by title. A tap goes through the My
 * Samy opt-in prompt, the locked (exclusive) offer prompt or a location check. It then marks the
 * alert read, records interactions in the DatabaseManager and switches to an offer fragment. A
 * long press asks to delete the alert, runs the delete on a worker thread and reports back through
 * deleteHandler on the thread that built the adapter. Read and delete changes are pushed to the
 * loaders through SamyLoaderManager notifications, and a single placeholder row stands in when
 * nothing is loaded.
 */
package com.daldeza.samy.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.fragments.OfferFragment;
import com.daldeza.samy.fragments.OfferRegisterFragment;
import com.daldeza.samy.holders.NewAlertsDataHolder;
import com.daldeza.samy.loaders.NewOffersMapLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.service.AlertsIntentService;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import net.eldavan.webservice.AlertDetails;
import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.VoucherDetails;

/**
 * Adapter and click listener for the same list; the generic arguments are the row holder, then the
 * key type (AlertDetails) and value type (VoucherDetails) of the loaded map.
 */
public class NewOffersListAdapter
    extends
        SamyMapLoaderAdapter<NewAlertsDataHolder<AlertDetails>, AlertDetails, VoucherDetails>
    implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * SUCCESS serves both as the Bundle key of a delete result and as its success value; FAILIURE
     * is the other value deleteAlert can return.
     */
    public static final String START = "START", FAILIURE = "FAILIURE", SUCCESS = "SUCCESS";
    private static final String TAG = NewOffersListAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private Context context;

    /**
     * Set by getCount to whether the superclass holds no rows.
     */
    private boolean isEmpty;

    /**
     * Kept only by checkLocationEnabled so that a second call does not stack another dialog while
     * one is showing; the other dialogs use local variables.
     */
    private AlertDialog alertDialog = null;

    private DatabaseManager databaseManager;

    /**
     * Loaded once in the constructor and shared by every row to mark new and already seen alerts.
     */
    private Drawable new_selected_dot;
    private Drawable new_unselected_dot;
    /**
     * Company of the last tapped offer that is not yet in My Samy; alertAddToMySamy reads it, and
     * its confirm button replaces it with the record returned by the database update.
     */
    public CompanyDetails clickedCompanyDetails;

    public NewOffersListAdapter(Context context, int companyId) {
        // Starts with an empty row list and requests the single new offer list loader; rows arrive
        // later through convertDataToList.
        super(context, R.layout.alerts, android.R.id.text1, companyId,
            new ArrayList<NewAlertsDataHolder<AlertDetails>>(), new int[]
            {
                SamyLoaderConstants.LOADER_ALERT_NEW_OFFER_LIST
            });

        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (databaseManager == null) {
            // Shared DatabaseManager used for marking alerts read, recording interactions and
            // deleting alerts.
            databaseManager = SamyDataManager.getDatabaseManager();
        }

        new_selected_dot = context.getResources().getDrawable(R.drawable.new_selected_dot);
        new_unselected_dot = context.getResources().getDrawable(R.drawable.new_unselected_dot);
    }

    @Override
    public int getCount() {
        // One placeholder row is shown when there is nothing to list
        int i = 1;
        // Example: with 0 rows in the superclass the method returns 1, the placeholder row; with 3
        // rows it returns 3.
        int superCount = super.getCount();
        if (superCount == 0) {
            isEmpty = true;
        } else {
            isEmpty = false;
            i = super.getCount();
        }
        return i;
    }

    /**
     * View holder cached in each row's tag so that recycled rows skip the findViewById lookups.
     */
    static class NewAlertDetailsHolder {
        TextView title;
        ImageView headerBarLogo;
        ImageView isNew;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewAlertDetailsHolder holder;
        // A fresh row is inflated and its child views looked up once; a recycled row reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.alerts_new_item, null);
            holder = new NewAlertDetailsHolder();
            holder.headerBarLogo = (ImageView)convertView.findViewById(R.id.tiny_logo);
            holder.title = (TextView)convertView.findViewById(R.id.title);
            holder.isNew = (ImageView)convertView.findViewById(R.id.new_indicator);
            convertView.setTag(holder);
        } else {
            holder = (NewAlertDetailsHolder)convertView.getTag();
        }

        // With no loaded data the row is turned into the placeholder.
        if (data != null && !data.isEmpty()) {
            NewAlertsDataHolder<AlertDetails> item = getItem(position);
            if (item != null) {
                holder.title.setText(item.getTitle());

                // The logo is set when the holder has a bitmap and cleared when it has none, so
                // a recycled row never keeps another offer's logo. The placeholder branch is the
                // one that hides it.
                if (item.getHeaderBarLogo() != null) {
                    holder.headerBarLogo.setImageBitmap(item.getHeaderBarLogo());
                    holder.headerBarLogo.setVisibility(View.VISIBLE);
                } else {
                    holder.headerBarLogo.setImageBitmap(null);
                    holder.headerBarLogo.setVisibility(View.VISIBLE);
                }

                // Unread alerts (isNew true) get the selected dot and read ones the unselected
                // dot; the dot is made visible again because the placeholder branch hides it.
                if (item.isNew()) {
                    holder.isNew.setImageDrawable(new_selected_dot);
                } else {
                    holder.isNew.setImageDrawable(new_unselected_dot);
                }
                holder.isNew.setVisibility(View.VISIBLE);
            }
        } else {
            // Placeholder row: shows the no-offers text and hides the logo and the dot; getCount
            // reports one row in this state, so this branch draws position 0.
            holder.title.setText(context.getString(R.string.no_new_offers));
            holder.headerBarLogo.setVisibility(View.GONE);
            holder.isNew.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
        Log.d(TAG, "onItemClick: " + position + " with id " + id);

        // Looks up the row, then its voucher by the alert key; a row whose voucher or company is
        // null leads to no action.
        final NewAlertsDataHolder<AlertDetails> item = getItem(position);

        if (item == null || item.getKey() == null) {
            Log.e(TAG, "item or key is null");
        } else {
            VoucherDetails voucher = getDataItem(item.getKey());
            if (voucher != null && voucher.getCompanyDetails() != null) {

                // Offers from companies outside My Samy first need the user to add the company;
                // the add dialog calls this method again with the same arguments after the company
                // is updated.
                if (!voucher.getCompanyDetails().isMySamy()) {
                    clickedCompanyDetails = voucher.getCompanyDetails();
                    this.alertAddToMySamy(parent, view, position, id);
                } else {
                    // Locked offers ask for confirmation first; the listener carries the voucher,
                    // position and row on to the registration screen.
                    if (voucher.isLocked()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        Context context = getContext();
                        alert.setTitle(context.getString(R.string.exclusive_offer_title));
                        alert.setMessage(context.getString(R.string.exclusive_offer_msg));

                        alert
                            .setPositiveButton(context.getString(R.string.yes),
                                new LockedOfferClickListener().init(voucher, position, item));

                        alert.setNegativeButton(context.getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });

                        AlertDialog alertDialog = alert.create();
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    } else if (voucher.isNeedsLocation()) {
                        Log.e(TAG, "Needs Location Services!");
                        if (getSamyMainActivity().servicesConnected(false)) {
                            Log.e(TAG, "NETWORK_PROVIDER is enabled!");

                            readAlertDetail(position, item);

                            Bundle b = new Bundle();
                            b.putParcelable(VoucherDetails.class.getName(), voucher);

                            // On a first read readAlertDetail already recorded an Alert_Read
                            // carrying the alert, so that tap stores a second one carrying the
                            // voucher; later taps store only this one.
                            Interaction interaction = new Interaction("Alert_Read");
                            // The location and its timestamp are attached only when the activity
                            // has a last known location; the context is cast to SamyMainActivity
                            // here and in every other interaction builder.
                            Location loc = ((SamyMainActivity)context).getLastLocation();
                            if (loc != null) {
                                interaction.setInteractionLocation(
                                    loc,
                                    ((SamyMainActivity)context)
                                        .getLastLocationTimeStamp());
                            }
                            interaction.setDetail(voucher);
                            databaseManager.addInteraction(interaction);

                            useOffer(voucher);
                        }
                    } else {
                        // Unlocked offers without a location requirement follow the same read,
                        // record and open steps as the location branch.
                        readAlertDetail(position, item);

                        Bundle b = new Bundle();
                        b.putParcelable(VoucherDetails.class.getName(), voucher);

                        Interaction interaction = new Interaction("Alert_Read");
                        Location loc = ((SamyMainActivity)context).getLastLocation();
                        if (loc != null) {
                            interaction.setInteractionLocation(
                                loc,
                                ((SamyMainActivity)context)
                                    .getLastLocationTimeStamp());
                        }
                        interaction.setDetail(voucher);
                        databaseManager.addInteraction(interaction);

                        useOffer(voucher);
                    }
                }
            }
        }
    }

    /**
     * Passes only the voucher id, keyed by the VoucherDetails class name, to OfferFragment and
     * switches with the flag true, while the locked path passes false with OfferRegisterFragment.
     */
    private void useOffer(VoucherDetails voucher) {
        Bundle b = new Bundle();
        b.putInt(VoucherDetails.class.getName(),
            voucher.getId());
        switchContent(
            OfferFragment.newInstance(b), true);
    }

    private void checkLocationEnabled() {
        // Builds a new prompt only when none is held or the held one is no longer showing.
        if (alertDialog == null || !alertDialog.isShowing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setMessage(getContext().getResources().getString(
                R.string.offer_requires_location));

            alert.setPositiveButton(getContext().getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        // Cancels the prompt and opens the system location source settings screen.
                        getContext().startActivity(
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

            alert.setNegativeButton(getContext().getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

            alertDialog = alert.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Needs clickedCompanyDetails set beforehand and does nothing when it is null; parent, view,
     * position and id are kept only to replay the click once the user agrees.
     */
    public void alertAddToMySamy(final AdapterView<?> parent, final View view, final int position,
        final long id) {
        if (clickedCompanyDetails != null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(getContext().getString(R.string.add_to_my_samy));
            String msg = getContext().getString(R.string.add_to_my_samy_alert_msg,
                clickedCompanyDetails.getTitle());
            alert.setMessage(msg);

            alert.setPositiveButton(getContext().getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Marks the company, saves it and keeps the returned record, notifies
                        // loaders for this adapter class, records the opt-in, then replays the
                        // click, which takes the My Samy branches if the reloaded voucher's
                        // company reports isMySamy.
                        clickedCompanyDetails.setMySamy(true);
                        clickedCompanyDetails = SamyDataManager.getDatabaseManager()
                            .updateCompanyDetails(clickedCompanyDetails);
                        SamyLoaderManager.getInstance(null).notifyDataChangedOnAll(getClass());

                        addToMySamyInteraction();
                        onItemClick(parent, view, position, id);
                    }
                });

            alert.setNegativeButton(getContext().getString(R.string.no),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
            AlertDialog alertDialog = alert.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    /**
     * Records two interactions for the same company with the same location, Favourite_Company and
     * OptIn, then starts InteractionIntentService with the last location bundle and
     * AlertsIntentService to refresh alerts.
     */
    private void addToMySamyInteraction() {
        Interaction interaction = new Interaction("Favourite_Company");
        Location loc = ((SamyMainActivity)context).getLastLocation();
        if (loc != null) {
            interaction
                .setInteractionLocation(loc, ((SamyMainActivity)context)
                    .getLastLocationTimeStamp());
        }
        interaction.setDetail(clickedCompanyDetails);
        SamyDataManager.getDatabaseManager().addInteraction(interaction);

        Interaction optInInteraction = new Interaction("OptIn");
        if (loc != null) {
            optInInteraction
                .setInteractionLocation(loc, ((SamyMainActivity)context)
                    .getLastLocationTimeStamp());
        }
        optInInteraction.setDetail(clickedCompanyDetails);
        SamyDataManager.getDatabaseManager().addInteraction(optInInteraction);

        Intent interactionIntent = new Intent(getContext(), InteractionIntentService.class);
        interactionIntent.putExtras(((SamyMainActivity)context).getLastLocationBundle());
        getContext().startService(interactionIntent);

        Intent refreshAlerts = new Intent(getContext(), AlertsIntentService.class);
        getContext().startService(refreshAlerts);
    }

    /**
     * Positive button of the locked offer dialog; init stores the voucher, position and row and
     * returns the listener so it can be built inline in the setPositiveButton call.
     */
    private class LockedOfferClickListener implements DialogInterface.OnClickListener {
        private VoucherDetails voucher;
        private NewAlertsDataHolder<AlertDetails> item;
        private int position;

        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Marks the alert read, records an Alert_Read carrying the voucher, starts
            // InteractionIntentService, then opens OfferRegisterFragment with the voucher id and
            // closes the dialog.
            readAlertDetail(position, item);

            Bundle b = new Bundle();
            b.putInt(VoucherDetails.class.getName(), voucher.getId());

            Interaction interaction = new Interaction("Alert_Read");
            Location loc = ((SamyMainActivity)context).getLastLocation();
            if (loc != null) {
                interaction.setInteractionLocation(loc,
                    ((SamyMainActivity)context).getLastLocationTimeStamp());
            }
            interaction.setDetail(voucher);
            databaseManager.addInteraction(interaction);

            Intent interactionIntent = new Intent(getContext(), InteractionIntentService.class);
            interactionIntent.putExtras(((SamyMainActivity)context).getLastLocationBundle());
            getContext().startService(interactionIntent);

            switchContent(OfferRegisterFragment.newInstance(b), false);
            dialog.cancel();
        }

        public DialogInterface.OnClickListener init(VoucherDetails voucher, int position,
            NewAlertsDataHolder<AlertDetails> item) {

            this.voucher = voucher;
            this.item = item;
            this.position = position;
            return this;
        }
    }

    /**
     * Only acts on the first read: an alert already marked read returns at once, so repeated taps
     * add no records from this method.
     */
    public void readAlertDetail(int position, NewAlertsDataHolder<AlertDetails> item) {
        AlertDetails alertDetail = item.getKey();
        if (!alertDetail.getRead().booleanValue()) {
            alertDetail.setRead(true);
            databaseManager.markAlertDetailRead(alertDetail);

            Interaction interaction = new Interaction("Alert_Read");
            Location loc = ((SamyMainActivity)context).getLastLocation();
            if (loc != null) {
                interaction.setInteractionLocation(loc,
                    ((SamyMainActivity)context).getLastLocationTimeStamp());
            }
            interaction.setDetail(alertDetail);
            databaseManager.addInteraction(interaction);

            Intent interactionIntent = new Intent(getContext(), InteractionIntentService.class);
            interactionIntent.putExtras(((SamyMainActivity)context).getLastLocationBundle());
            getContext().startService(interactionIntent);

            // Clears the row's new flag and puts it back at the same position so its dot becomes
            // the unselected one, then notifies loaders for this adapter class.
            item.setNew(false);
            replaceItem(position, item);

            SamyLoaderManager.getInstance(getContext()).notifyDataChangedOnAll(getClass());
        }
    }

    /**
     * Orders the map's keys for display; the map itself is left unchanged and a new list is
     * returned.
     */
    public static ArrayList<AlertDetails> sortKeys(Hashtable<AlertDetails, VoucherDetails> data) {
        ArrayList<AlertDetails> sortedKeys = new ArrayList<AlertDetails>(data.keySet());
        Collections.sort(sortedKeys, new Comparator<AlertDetails>() {
            public int compare(AlertDetails a1, AlertDetails a2) {
                // Boolean.compareTo orders false before true, so unread alerts come first and ties
                // fall back to title order. Example: unread B, read A and unread A sort as unread
                // A, unread B, read A.
                int sort = a1.getRead().compareTo(a2.getRead());
                if (sort == 0) {
                    sort = a1.getTitle().compareTo(a2.getTitle());
                }

                return sort;
            }
        });

        return sortedKeys;
    }

    @Override
    public List<NewAlertsDataHolder<AlertDetails>>

    convertDataToList(Hashtable<AlertDetails, VoucherDetails> data) {
        NewAlertsDataHolder<AlertDetails> newItem;
        List<NewAlertsDataHolder<AlertDetails>> newItems = new ArrayList<NewAlertsDataHolder<AlertDetails>>();
        // Builds rows in sortKeys order; entries whose voucher is null are logged and left out, so
        // the row count can be below the map size.
        for (AlertDetails alert : sortKeys(data)) {
            VoucherDetails vd = data.get(alert);
            if (vd != null) {
                CompanyDetails cd = vd.getCompanyDetails();

                // A row gets a logo only when both the company and its header bar logo exist;
                // otherwise the bitmap is null and getView clears the logo view.
                if (cd != null && cd.getHeaderBarLogo() != null) {
                    // isNew is the inverse of the alert's read flag, so unread alerts get the
                    // selected dot in getView.
                    newItem = new NewAlertsDataHolder<AlertDetails>(cd.getHeaderBarLogo().getBitmap(),
                        alert.getTitle(), !alert.getRead().booleanValue(), alert);
                    newItems.add(newItem);
                } else {
                    newItem = new NewAlertsDataHolder<AlertDetails>(null, alert.getTitle(),
                        !(alert.getRead().booleanValue()), alert);
                    newItems.add(newItem);
                }
            } else {
                Log.e(TAG, "Got null VoucherDetails");
            }
        }

        return newItems;
    }

    @Override
    public Loader<Hashtable<AlertDetails, VoucherDetails>>

    onCreateLoader(int id, Bundle args) {
        Log.e(TAG, "$$ Creating loader with companyId: " + getCompanyId());

        NewOffersMapLoader loader = new NewOffersMapLoader(getContext(), getCompanyId());
        // forceLoad makes the new loader begin a load at once for the adapter's company.
        loader.forceLoad();

        return loader;
    }

    /**
     * Created on the thread that builds the adapter, so the messages and runnables it receives run
     * on that thread's looper; deleteAlert's worker thread reports through it.
     */
    private Handler deleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // The result string is stored under the SUCCESS key; any other value shows a
                // cancellable error dialog, and exceptions while handling the message are only
                // logged.
                String success = msg.getData().getString(SUCCESS);
                if (!success.equals(SUCCESS)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setIcon(android.R.drawable.ic_dialog_alert);
                    alert.setTitle(getContext().getString(R.string.sorry));
                    alert.setMessage(getContext().getString(R.string.unable_to_delete_alert));
                    alert.setPositiveButton(R.string.ok, null);

                    AlertDialog alertDialog = alert.create();
                    alertDialog.setCancelable(true);

                    alertDialog.show();
                } else {
                    // On success loaders for NewMessagesListAdapter are notified and this list
                    // redraws.
                    SamyLoaderManager.getInstance(
                        getContext().getApplicationContext()).notifyDataChangedOnAll(
                        NewMessagesListAdapter.class);
                    notifyDataSetChanged();
                }
            } catch (Exception ex) {
                Log.e(NewOffersListAdapter.TAG, "Error in handler: ", ex);
            }
        }
    };

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
        final NewAlertsDataHolder<AlertDetails> item = getItem(position);
        if (item != null && item.getKey() != null) {
            Log.d(TAG, "Chosen: " + position + " with id " + id);
            AlertDetails alertDetails = item.getKey();

            if (alertDetails != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle(getContext().getString(R.string.delete_alert_prompt,
                    alertDetails.getTitle()));

                alert.setPositiveButton(getContext().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        private AlertDetails details;

                        // Captures the alert when the dialog is built, so the delete thread works
                        // on the alert named in the prompt.
                        public DialogInterface.OnClickListener init(AlertDetails details) {
                            this.details = details;
                            return this;
                        }

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                            // The delete runs on a new thread and hands its SUCCESS or FAILIURE
                            // string to deleteHandler, which shows the outcome on its own thread.
                            new Thread(new Runnable() {
                                public void run() {
                                    final String res = deleteAlert(details);
                                    Message result = new Message();
                                    Bundle b = new Bundle();
                                    b.putString(SUCCESS, res);
                                    result.setData(b);
                                    deleteHandler.sendMessage(result);
                                }
                            }).start();
                        }
                    }.init(alertDetails));

                alert.setNegativeButton(getContext().getString(R.string.no),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                AlertDialog alertDialog = alert.create();
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }
        return true;
    }

    /**
     * Runs on the delete worker thread: records an Alert_Deleted interaction, starts
     * InteractionIntentService and deletes the alert from the database; any exception in these
     * steps makes it return FAILIURE, otherwise SUCCESS.
     */
    private String deleteAlert(AlertDetails alert) {
        boolean success;
        try {
            Interaction interaction = new Interaction("Alert_Deleted");
            Location loc = ((SamyMainActivity)context).getLastLocation();
            if (loc != null) {
                interaction.setInteractionLocation(loc,
                    ((SamyMainActivity)context).getLastLocationTimeStamp());
            }
            interaction.setDetail(alert);
            databaseManager.addInteraction(interaction);

            Intent interactionIntent = new Intent(getContext(), InteractionIntentService.class);
            interactionIntent.putExtras(((SamyMainActivity)context).getLastLocationBundle());
            getContext().startService(interactionIntent);

            Log.e(TAG, "Deleting from database: " + alert.getTitle());
            databaseManager.deleteAlertDetails(alert);
            // Removes the alert from the adapter's data on the main thread, where the rows read
            // it, after the database delete, then notifies loaders for this adapter class. The
            // handler later notifies NewMessagesListAdapter loaders and this adapter.
            deleteHandler.post(new Runnable() {
                public void run() {
                    data.remove(alert);
                }
            });
            SamyLoaderManager.getInstance(context.getApplicationContext()).notifyDataChangedOnAll(
                this.getClass());

            success = true;
        } catch (Exception ex) {
            success = false;
            Log.e(getClass().getSimpleName(), "Delete Alert error: " + ex.getMessage(), ex);
        }

        return success ? SUCCESS : FAILIURE;
    }
}
