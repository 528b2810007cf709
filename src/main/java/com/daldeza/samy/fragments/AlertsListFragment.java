/*
 * Shows a three-row summary of stored alerts (new companies, new offers and messages), each row
 * with a total and an unread count read from the database. initializeAdapter rebuilds these rows
 * and runs when the activity is created, when the loader finishes, and when AlertsReceiver reports
 * that AlertsIntentService completed. The receiver is registered through ServiceHelper from
 * onActivityCreated and onResume and unregistered in onPause. The inflated view is kept in a field
 * and reattached whenever the view is recreated.
 */
package com.daldeza.samy.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.daldeza.samy.R;
import com.daldeza.samy.adapters.AlertsAdapter;
import com.daldeza.samy.loaders.AlertDetailsLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.receivers.SamyBroadcastReceiver;
import com.daldeza.samy.service.AlertsIntentService;
import com.daldeza.samy.service.ServiceHelper;
import com.daldeza.samy.uidata.AlertsListItem;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.AlertDetails;

public class AlertsListFragment extends SamyBaseListFragment implements
      LoaderManager.LoaderCallbacks<List<AlertDetails>> {
   private static final String TAG = AlertsListFragment.class.getSimpleName();
   private AlertsAdapter adapter;
   private View view;
   /**
    * These three lists are replaced on each initializeAdapter call; messageDetails collects both
    * "message" and "special offer" alerts.
    */
   List<AlertDetails> newCompanyDetails;
   List<AlertDetails> newOfferDetails;
   List<AlertDetails> messageDetails;
   DatabaseManager databaseManager;
   /**
    * Non-null while a receiver is registered; registerReceivers and unregisterReceivers use it as
    * their flag.
    */
   private AlertsReceiver alertsReceiver;

   public static AlertsListFragment newInstance(Bundle bundle) {
      AlertsListFragment frag = new AlertsListFragment();
      frag.setArguments(bundle);
      return frag;
   }
   
   private void registerReceivers(){
      // On first display both onActivityCreated and onResume call this, and the null check keeps
      // that to a single registration.
      if(alertsReceiver==null){
         alertsReceiver = new AlertsReceiver();
         ServiceHelper.getInstance(getSherlockActivity()).registerReciver(alertsReceiver, AlertsIntentService.filter);
      }
   }
   
   /**
    * An unregister that throws IllegalStateException is logged and ignored. The field is cleared,
    * so after a pause registerReceivers registers a fresh receiver.
    */
   private void unregisterReceivers(){
      if(alertsReceiver!=null){
         try{
            ServiceHelper.getInstance(getSherlockActivity()).unregisterReceiver(alertsReceiver);
         } catch (IllegalStateException e) {
            Log.w(TAG, "Ignore unregister error");
         }
         alertsReceiver = null;
      }
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      // The same view object is returned on every call, so list state held in it is kept.
      if (view == null) {
         view = inflater.inflate(R.layout.alerts, container, false);
      } else {
         // If we are returning from a configuration change:
         // "view" is still attached to the previous view
         // hierarchy
         // so we need to remove it and re-attach it to the
         // current one
         if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
         }
      }
      return view;
   }
   
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      initializeAdapter();
      registerReceivers();
   }
   
   @Override
   public void onPause() {
      super.onPause();
      unregisterReceivers();
   }


   @Override
   public void onResume() {
      super.onResume();
      registerReceivers();
      getSherlockActivity().getSupportActionBar().setTitle(
            getResources().getString(R.string.alerts));
   }

   /**
    * Each call builds fresh lists and a new AlertsAdapter that replaces the previous one, so the
    * counts always reflect the database at the time of the call.
    */
   public void initializeAdapter() {
      ArrayList<AlertsListItem> list = new ArrayList<AlertsListItem>();
      newCompanyDetails = new ArrayList<AlertDetails>();
      newOfferDetails = new ArrayList<AlertDetails>();
      messageDetails = new ArrayList<AlertDetails>();
      databaseManager = SamyDataManager.getDatabaseManager();
      List<AlertDetails> companyDetails = null;
      // A null result from the database leaves the list empty, so the row shows a total of 0 and 0
      // unread.
      if ((companyDetails = databaseManager
            .getAllAlertDetailsByType("company")) != null) {
         newCompanyDetails.addAll(companyDetails);
      }
      List<AlertDetails> offersDetails = null;
      if ((offersDetails = databaseManager.getAllAlertDetailsByType("voucher")) != null) {
         newOfferDetails.addAll(offersDetails);
      }
      List<AlertDetails> messages = null;
      if ((messages = databaseManager.getAllAlertDetailsByType("message")) != null) {
         messageDetails.addAll(messages);
      }
      List<AlertDetails> specialOffers = null;
      // Special offers are counted in the messages row: 2 messages with 1 unread plus 3 special
      // offers with 2 unread give a total of 5 and 3 unread.
      if ((specialOffers = databaseManager.getAllAlertDetailsByType("special offer")) != null) {
         messageDetails.addAll(specialOffers);
      }
      AlertsListItem newCompaniesItem = new AlertsListItem();
      ImageView newCompaniesItemImage = new ImageView(getActivity());
      Drawable newCompaniesItemImageDrawable = getResources().getDrawable(
            R.drawable.new_companies_icon);
      newCompaniesItemImage.setImageDrawable(newCompaniesItemImageDrawable);
      newCompaniesItem.setIcon(newCompaniesItemImage);
      // The unread count includes only alerts whose getRead is false; 4 company alerts with 1 read
      // give a total of 4 and 3 unread.
      int newCompaniesUnreadCount = 0;
      for (AlertDetails details : newCompanyDetails) {
         if (!details.getRead()) {
            newCompaniesUnreadCount++;
         }
      }
      newCompaniesItem.setItemCount(newCompanyDetails.size());
      newCompaniesItem.setUnreadCount(newCompaniesUnreadCount);
      String title = getResources().getString(R.string.alerts_new_companies);
      newCompaniesItem.setTitle(title);

      AlertsListItem newOffersItem = new AlertsListItem();
      ImageView newOffersItemImage = new ImageView(getActivity());
      newCompaniesItemImageDrawable = getResources().getDrawable(
            R.drawable.new_offers_icon);
      newOffersItemImage.setImageDrawable(newCompaniesItemImageDrawable);
      newOffersItem.setIcon(newOffersItemImage);
      int newOffersUnreadCount = 0;
      for (AlertDetails details : newOfferDetails) {
         Log.e(TAG, "New offer:" + details.getTitle());
         if (!details.getRead()) {
            newOffersUnreadCount++;
         }
      }
      newOffersItem.setItemCount(newOfferDetails.size());
      newOffersItem.setUnreadCount(newOffersUnreadCount);
      title = getResources().getString(R.string.alerts_new_offers);
      newOffersItem.setTitle(title);

      AlertsListItem messagesItem = new AlertsListItem();
      ImageView messagesItemImage = new ImageView(getActivity());
      Drawable messagesItemImageDrawable = getResources().getDrawable(
            R.drawable.messages_icon);
      messagesItemImage.setImageDrawable(messagesItemImageDrawable);
      messagesItem.setIcon(messagesItemImage);
      int messagesUnreadCount = 0;
      for (AlertDetails details : messageDetails) {
         if (!details.getRead()) {
            messagesUnreadCount++;
         }
      }
      messagesItem.setItemCount(messageDetails.size());
      messagesItem.setUnreadCount(messagesUnreadCount);
      title = getResources().getString(R.string.alerts_messages);
      messagesItem.setTitle(title);

      // Rows are added in a fixed order: companies first, then offers, then messages.
      list.add(newCompaniesItem);
      list.add(newOffersItem);
      list.add(messagesItem);
      adapter = new AlertsAdapter(this, getActivity(),
            R.layout.alerts_item, android.R.id.text1, list);
      setListAdapter(adapter);
      // The adapter also handles row clicks, and it is given this fragment.
      getListView().setOnItemClickListener(adapter);
   }

   @Override
   public Loader<List<AlertDetails>> onCreateLoader(int loaderId,
         Bundle data) {
      Log.w(TAG, "onCreateLoader");
      AlertDetailsLoader alertsLoader = new AlertDetailsLoader(
            getSherlockActivity());
      // forceLoad starts the load immediately rather than waiting for the loader to be started.
      alertsLoader.forceLoad();
      return alertsLoader;
   }

   @Override
   public void onLoadFinished(Loader<List<AlertDetails>> loader,
         List<AlertDetails> data) {
      Log.w(TAG, "onLoadFinished");
      // The rows are rebuilt from the database rather than from data, which is used here only for
      // the logged size.
      initializeAdapter();
      Log.e(TAG, "Got alerts: " + data.size());
   }

   @Override
   public void onLoaderReset(Loader<List<AlertDetails>> loader) {
      Log.w(TAG, "Loader Reset: " + loader.getId());
   }

   /**
    * Passes AlertsIntentService's class name to the base class; only onComplete does work, and the
    * other callbacks only log.
    */
   class AlertsReceiver extends SamyBroadcastReceiver {

      public AlertsReceiver() {
         super(AlertsIntentService.class.getName());
      }
      
      @Override
      protected void onStarted(Context context, Intent intent) {
         Log.e(this.getClass().getSimpleName(), "onStarted");
      }

      @Override
      protected void onProgress(Context context, Intent intent) {
         Log.e(this.getClass().getSimpleName(), "onProgress");
      }

      @Override
      protected void onRetry(Context context, Intent intent) {
         Log.e(this.getClass().getSimpleName(), "onRetry");
      }

      @Override
      protected void onComplete(Context context, Intent intent) {
         Log.e(this.getClass().getSimpleName(), "onComplete");
         // Notifies listeners for id 1005 that alert data changed, so a loader can refresh, and
         // rebuilds this screen's rows from the database.
         SamyLoaderManager.getInstance(context.getApplicationContext()).notifyDataChanged(SamyLoaderConstants.LOADER_ALERT_DETAILS_LIST, this.getClass());
         // Refreshes the three rows so that new alerts and unread counts appear without leaving
         // the screen.
         initializeAdapter();
      }

      @Override
      protected void onIncomplete(Context context, Intent intent) {
         Log.e(this.getClass().getSimpleName(), "onIncomplete");
      }

      @Override
      protected void onStopped(Context context, Intent intent) {
         Log.e(this.getClass().getSimpleName(), "onStopped");
      }
      
   }
}
