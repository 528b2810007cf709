/*
 * Shows one company's services under a header with title, subline and logo, and an add button that
 * sets the company's mySamy flag. newInstance loads the company from the id in the bundle.
 * onActivityCreated retains the instance, registers LocalReceiver, starts
 * CompanyServicesIntentService when the cached data is missing or older than five minutes, fills
 * the header and builds the CompanyServicesAdapter. When the service completes, the receiver
 * stamps the cache time, saves the company and restarts the company details loader. onResume also
 * starts that loader with this fragment as callback, and onLoadFinished re-reads the company from
 * the database and redraws the header. The receiver is unregistered in onPause and registered
 * again in onResume.
 */
package com.daldeza.samy.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.adapters.CompanyServicesAdapter;
import com.daldeza.samy.loaders.CompanyDetailsLoader;
import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.receivers.SamyBroadcastReceiver;
import com.daldeza.samy.service.AlertsIntentService;
import com.daldeza.samy.service.CompanyServicesIntentService;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.service.ServiceHelper;
import com.daldeza.samy.util.SamyDataManager;

import java.util.Date;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.HeaderBarLogo;
import net.eldavan.webservice.Interaction;

public class CompanyServicesListFragment extends SamyBaseListFragment implements LoaderManager.LoaderCallbacks<CompanyDetails> {
    private static final String TAG = CompanyServicesListFragment.class.getSimpleName();
    /**
     * Built only while null in onActivityCreated; because the instance is retained, it survives
     * activity recreation.
     */
    private CompanyServicesAdapter adapter = null;
    private CompanyDetails companyDetails;
    private LocalReceiver localReceiver;
    /**
     * Set in onActivityCreated and returned by getLoadingStateText.
     */
    private String loadingStateText;
    private View view;
    private Button addToSamy;
    private Button companyAdded;
    /**
     * 1000 * 60 * 5 = 300000 ms, the age after which the cached company data is fetched again.
     */
    private final long FIVE_MINUTES = 1000 * 60 * 5;
    
    public static CompanyServicesListFragment newInstance(Bundle bundle) {
        CompanyServicesListFragment frag = new CompanyServicesListFragment();
        frag.setArguments(bundle);
        if(bundle != null){
        	try{
            	// A missing key reads as 0, and only positive ids are looked up, so companyDetails
            	// stays null. A failed lookup is logged, and the fragment is still returned.
            	int id = bundle.getInt(CompanyDetails.class.getName());
            	if(id>0){
            		frag.companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(id);
            	}
            }catch( Exception ex ) {
                Log.e("CompanyServicesListFragment#newInstance", "Error getting companyDetails: " + ex.getMessage(), ex);
            }                                   
        }
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same reuse as elsewhere: inflate once, and later detach the kept view from its old
        // parent before returning it.
        if (view == null)
            view = inflater.inflate(R.layout.company_services_list, container, false);
        else
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
        return view;
    }

	@Override
    public String getLoadingStateText() {
        return loadingStateText;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
       
        // Keeps this object, with its companyDetails, adapter and view fields, across
        // configuration changes; onActivityCreated still runs again, hence the null check on
        // adapter.
        setRetainInstance(true);
        
        loadingStateText = getActivity().getString(R.string.retrieving_company_services);
        if (adapter == null) {
        	if(getArguments() != null){
        		// The receiver is registered before startServices, which hands localReceiver to
        		// the service helper.
        		registerReceivers();
        		startServices();
        		resetHeaderView();
        	} else {
        		Log.e(TAG, "onActivityCreated no bundle passed");
        	}
        	// The adapter needs the company; without one the list stays empty.
        	if (companyDetails != null) {
        		reinitializeAdapter();
        	}
        }
        
        // Runs on every call, so a retained instance reattaches its existing adapter to the new
        // list view.
        setListAdapter(adapter);
        getListView().setOnItemClickListener(adapter);
    }
    
    /**
     * Needs the view to be inflated; a null company is only logged. Each call replaces the add
     * button's click listener.
     */
    public void resetHeaderView(){
        if(companyDetails == null){
            Log.e(TAG, "resetHeaderView() the company was null this shouldn't happen");
        } else {
            TextView headerTitle = (TextView) view.findViewById(R.id.title);
            headerTitle.setText(companyDetails.getTitle());
            TextView headerSubline = (TextView) view.findViewById(R.id.subtitle);
            headerSubline.setText(companyDetails.getSubline());
            HeaderBarLogo logo = companyDetails.getHeaderBarLogo();
            ImageView imgView = (ImageView) view.findViewById(R.id.headerBarLogo);
            if (logo != null) {
                imgView.setImageBitmap(logo.getBitmap());
            }
            else {
                imgView.setImageBitmap(null);
            }
            
            addToSamy = (Button) view.findViewById(R.id.add_to_samy);
            addToSamy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the company as added, swaps the buttons, saves the company, and keeps
                    // the returned object as the current companyDetails.
                    companyDetails.setMySamy(true);
                    addToSamy.setVisibility(View.GONE);
                    companyAdded.setVisibility(View.VISIBLE);
                    
                    companyDetails = SamyDataManager.getDatabaseManager().updateCompanyDetails(companyDetails);
                    
                    // Notifies the loader whose id is the company id plus LOADER_DYNAMIC, the same
                    // id onResume gives the adapter's loader, and then all loaders.
                    SamyLoaderManager.getInstance(null).notifyDataChanged(companyDetails.getId().intValue() + SamyLoaderConstants.LOADER_DYNAMIC, getClass());
                    SamyLoaderManager.getInstance(null).notifyDataChangedOnAll(getClass());
                    
                    addToSamy.setVisibility(View.GONE);
                    companyAdded.setVisibility(View.VISIBLE);
                    
                    // Two interactions are recorded, one for the favourite and one for the opt-in;
                    // each carries the last location and its timestamp when a location is known.
                    Interaction interaction = new Interaction("Favourite_Company");
                    // The cast means the host activity must be a SamyMainActivity.
                    Location loc = ((SamyMainActivity)getActivity()).getLastLocation(); 
                    if(loc != null ){
                        interaction.setInteractionLocation(loc,((SamyMainActivity)getActivity()).getLastLocationTimeStamp());
                    }
                    interaction.setDetail(companyDetails);
                    SamyDataManager.getDatabaseManager().addInteraction(interaction);
                    
                    Interaction optInInteraction = new Interaction("OptIn");
                    if( loc != null ) {
                        optInInteraction.setInteractionLocation(loc,((SamyMainActivity)getActivity()).getLastLocationTimeStamp());
                    }
                    optInInteraction.setDetail(companyDetails);
                    SamyDataManager.getDatabaseManager().addInteraction(optInInteraction);
                    
                    Intent interactionIntent = new Intent(getActivity(), InteractionIntentService.class);
                    // The interaction service gets the last location bundle; the alerts service is
                    // then started so alerts are refreshed after the opt-in.
                    interactionIntent.putExtras(((SamyMainActivity)getActivity()).getLastLocationBundle());
                    getActivity().startService(interactionIntent);

                    
                    Intent refreshAlerts = new Intent(getActivity(), AlertsIntentService.class);
                    getActivity().startService(refreshAlerts);
                    
                    // Builds a new adapter, which reads the company as added, and shows it.
                    reinitializeAdapter();
                    setListAdapter(adapter);
                    getListView().setOnItemClickListener(adapter);
                }
            });
            
            companyAdded = (Button) view.findViewById(R.id.added_to_samy);
           
            // Exactly one of the two buttons is visible, chosen by the mySamy flag.
            boolean isCompanyAdded = companyDetails.isMySamy();
            if (isCompanyAdded) {
                addToSamy.setVisibility(View.GONE);
                companyAdded.setVisibility(View.VISIBLE);
            } else {
                companyAdded.setVisibility(View.GONE);
                addToSamy.setVisibility(View.VISIBLE);
            }
            
        }
        
        
    }
    
    
    public CompanyDetails getCompanyDetails() {
        return companyDetails;
    }

    public void setCompanyDetails(CompanyDetails companyDetails) {
        this.companyDetails = companyDetails;
    }
    
    
    
    
    /**
     * Builds a new adapter from the current companyDetails; callers still have to set it on the
     * list themselves.
     */
    public void reinitializeAdapter(){
        adapter = new CompanyServicesAdapter(getActivity(), companyDetails);
    }

    private void startServices() {        
        if (companyDetails != null) {
            int companyId = companyDetails.getId();
        	long currTime = (new Date()).getTime();
        	// A null stamp means the data was never fetched. Example: currTime 1000000 and stamp
        	// 650000 gives 1000000 - 300000 = 700000 > 650000, so it fetches; with stamp 750000
        	// the fetch is skipped.
        	if (companyDetails.getCacheTimeStamp() == null || (currTime - FIVE_MINUTES) > companyDetails.getCacheTimeStamp()) {
	            Intent cardsIntent = new Intent(getSherlockActivity(), CompanyServicesIntentService.class);
	            cardsIntent.putExtra(CompanyDetails.class.getName(), companyId);
	            //get the last location
                Location loc = ((SamyMainActivity)getActivity()).getLastLocation(); 
                // Coordinates are added only when a last location exists.
                if (loc != null) {
                    cardsIntent.putExtra("latitude", loc.getLatitude());
                    cardsIntent.putExtra("longitude", loc.getLongitude());
                }
	            // The helper receives the receiver and filter that registerReceivers used.
	            ServiceHelper.getInstance(getSherlockActivity()).startService(cardsIntent, localReceiver, CompanyServicesIntentService.filter);
        	}
        }else{
        	Log.e(TAG, "SOMETHING WENT TERRIBLY WRONG companyDetails Object IS NULL");
        }
        
    }
    
    private void registerReceivers() {
        if (localReceiver == null) {
            localReceiver = new LocalReceiver();
            // Registered with the filter of the service that startServices starts.
            ServiceHelper.getInstance(getSherlockActivity()).registerReciver(localReceiver, CompanyServicesIntentService.filter);
        }
    }
    
    private void unregisterReceivers() {
        if (localReceiver != null) {
            try {
                ServiceHelper.getInstance(getSherlockActivity()).unregisterReceiver(localReceiver);
            } catch (IllegalStateException ex) {
                Log.i(TAG, "Ignore unregister error");
            }
            localReceiver = null;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The field is cleared, so registerReceivers in onResume registers a fresh receiver.
        unregisterReceivers();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The details loader is destroyed and, when there is a company, started again with this
        // fragment as callback, so onLoadFinished refreshes the header from the database.
        SamyLoaderManager.getInstance(getSherlockActivity()).destroyLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS);
        if (companyDetails != null)
            SamyLoaderManager.getInstance(getActivity()).startLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS, this);
        
        if (companyDetails != null) {
            boolean isCompanyAdded = companyDetails.isMySamy();
            if (isCompanyAdded) {
                // The button fields were set by resetHeaderView during onActivityCreated whenever
                // a company existed.
                addToSamy.setVisibility(View.GONE);
                companyAdded.setVisibility(View.VISIBLE);
            } else {
                companyAdded.setVisibility(View.GONE);
                addToSamy.setVisibility(View.VISIBLE);
            }
            if(adapter != null) {
                try {
                    // The adapter's loader id is the company id plus LOADER_DYNAMIC; any failure
                    // to start it is logged and otherwise ignored.
                    SamyLoaderManager.getInstance(getActivity()).startLoader(companyDetails.getId().intValue() + SamyLoaderConstants.LOADER_DYNAMIC, adapter);
                } catch (ClassCastException ex) {
                    com.google.analytics.tracking.android.Log.e("ClassCastException: CompanyServicesListFragment 263, startLoader(2000" + companyDetails.getId() + ")");
                } catch (Exception ex) {
                    com.google.analytics.tracking.android.Log.e("Exception: CompanyServicesListFragment 263, startLoader(2000" + companyDetails.getId() + ")");
                }
            }
        }        

        // Registers a fresh receiver after onPause cleared the previous one.
        registerReceivers();
        if (companyDetails != null)
            getSherlockActivity().getSupportActionBar().setTitle(new StringBuilder(getResources().getString(R.string.company)).append(getResources().getString(R.string.header_sep)).append(companyDetails.getTitle()).toString());
    }
    
    /**
     * Receives broadcasts about CompanyServicesIntentService; only onComplete changes state, and
     * the other callbacks just log.
     */
    private class LocalReceiver extends SamyBroadcastReceiver {
        public LocalReceiver() {
            super(CompanyServicesIntentService.class.getName(), CompanyServicesListFragment.this);
        }
        @Override
        protected void onStarted(Context context, Intent intent) {
            Log.e(TAG, "<< onStarted");
        }

        @Override
        protected void onProgress(Context context, Intent intent) {
            Log.e(TAG, "<< onProgress");
        }

        @Override
        protected void onRetry(Context context, Intent intent) {
            Log.e(TAG, "<< onRetry");            
        }

        @Override
        protected void onComplete(Context context, Intent intent) {
            Log.e(TAG, "<< onComplete");
            // The fresh stamp makes startServices skip fetching for the next five minutes. The
            // company is saved, and the details loader is restarted with the adapter as callback.
            companyDetails.setCacheTimeStamp(new Date().getTime());
            SamyDataManager.getDatabaseManager().updateCompanyDetails(companyDetails);
            SamyLoaderManager.getInstance(getSherlockActivity()).destroyLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS);
            SamyLoaderManager.getInstance(getSherlockActivity()).startLoader(SamyLoaderConstants.LOADER_COMPANY_DETAILS, adapter);
        }

        @Override
        protected void onIncomplete(Context context, Intent intent) {
            Log.e(TAG, "SOMETHING WENT TERRIBLY WRONG onIncomplete");
        }

        @Override
        protected void onStopped(Context context, Intent intent) {
            Log.e(TAG, "<< onStopped");
        }
    }
    
    @Override
    public Loader<CompanyDetails> onCreateLoader(int loaderId, Bundle data) {
        Log.w(TAG, "###onCreateLoader");
        // Loads by the current company's id, so companyDetails must be non-null; forceLoad starts
        // loading at once.
        CompanyDetailsLoader loader = new CompanyDetailsLoader(getSherlockActivity(), companyDetails.getId());
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<CompanyDetails> loader, CompanyDetails data) {
        Log.w(TAG, "###onLoadFinished");
        if (data != null) {
            // Re-reads the company from the database by id instead of keeping the loaded object,
            // then redraws the header, which also rebinds the add listener.
            companyDetails = SamyDataManager.getDatabaseManager().getCompanyDetailsById(data.getId());
            resetHeaderView();
        }
    }

    @Override
    public void onLoaderReset(Loader<CompanyDetails> loader) {
        Log.w(TAG, "#onLoaderReset");
    }
    
    
}
