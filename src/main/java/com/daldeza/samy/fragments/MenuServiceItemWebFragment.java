/*
 * Supplies the address that the content fragment base class displays. It takes the address from a
 * MenuServiceItem parcelable in the arguments or, when there is none, from a plain "URL" string
 * argument. On creation, when an item is present, it records a "Custom_Tab_Opened" interaction in
 * the database with the item and the last known location, then starts the interaction service with
 * the last location bundle. getPage re-reads the arguments on every call.
 */
package com.daldeza.samy.fragments;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.service.InteractionIntentService;
import com.daldeza.samy.util.SamyDataManager;

import net.eldavan.webservice.Interaction;
import net.eldavan.webservice.MenuServiceItem;

/**
 * Used to display URLs in-app using a webview
 *
 */
public class MenuServiceItemWebFragment extends AbstractContentFragment {
	private static final String TAG = MenuServiceItemWebFragment.class.getSimpleName();
	private String URL;
	private MenuServiceItem serviceItem;
		
	public static MenuServiceItemWebFragment newInstance(Bundle bundle) {
		MenuServiceItemWebFragment f = new MenuServiceItemWebFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	String getPage() {		
		// Re-reading the arguments here means the returned address always reflects the current
		// bundle, not state left from onCreate.
		loadServiceItem();
		
        
        String url = "";
        
        if(serviceItem != null) {
        	
        	Log.e(TAG, "Got url: " + serviceItem.getUrl() );
        	
        	url = serviceItem.getUrl();
	        if(url.contains("http://")&& url.contains("https://")){ // drop the first "https://" when both schemes appear
	        	url = url.replaceFirst("https://", "");
	        }
        	
        	 Log.e(TAG, "Resolving to url: " + url);
        }
        else if(URL != null){
        	// URL is set only by loadServiceItem when no item is found; with neither present, the
        	// empty string is returned.
        	url = URL;
        }
        
        
		return url;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getArguments();		
		serviceItem = b.getParcelable(MenuServiceItem.class.getName());
		if(serviceItem != null) {
			Log.e(TAG, "Got MenuServiceItem");
			Interaction interaction = new Interaction("Custom_Tab_Opened");
			interaction.setDetail(serviceItem);
			//we need to attach location here as well
			Location loc = ((SamyMainActivity)getActivity()).getLastLocation();
			if(loc != null) {
				interaction.setInteractionLocation(loc, ((SamyMainActivity)getActivity()).getLastLocationTimeStamp());
			}
			
			SamyDataManager.getDatabaseManager().addInteraction(interaction);

			Intent interactionIntent = new Intent(getActivity(), InteractionIntentService.class);
			interactionIntent.putExtras(((SamyMainActivity)getActivity()).getLastLocationBundle());					
			getActivity().startService(interactionIntent);
		}
	}
	
	public void loadServiceItem() {
		if(getArguments() != null) {
			Log.e(TAG, "Arguments");
			Bundle b = getArguments();		
			serviceItem = b.getParcelable(MenuServiceItem.class.getName());
			if(serviceItem != null) {
				Log.e(TAG, "Got MenuServiceItem");
			}else{
				// The plain address is read from the "URL" key only when no service item is in the
				// bundle.
				URL = b.getString("URL");
			}
		}else{
			Log.e(TAG, "Load service item NULL");
		}
	}

}
