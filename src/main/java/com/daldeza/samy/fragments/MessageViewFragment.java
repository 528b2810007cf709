/*
 * Shows an alert's HTML in a WebView and puts the alert's title in the action bar. The view first
 * loads a placeholder page. onActivityCreated then replaces it with the alert's content HTML or,
 * when that is null, a heading built from the title and type. While the fragment is resumed, the
 * sliding menu responds only to swipes from the margin, and onPause restores full-screen swiping.
 */
package com.daldeza.samy.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.slidingmenu.lib.SlidingMenu;

import net.eldavan.webservice.AlertDetails;

/**
 * Displays the content of an alert
 *
 */
public class MessageViewFragment extends SamyBaseFragment {
	private final static String TAG = MessageViewFragment.class.getName();
	
	private View view;
	private WebView webView;
	/**
	 * Placeholder markup shown until onActivityCreated loads the alert.
	 */
	public String data = "<html><body><h1> Here is where the offer's term and conditions are shown</body></html>";
	private AlertDetails alertDetails;
	
	public static MessageViewFragment newInstance(Bundle bundle) {
		MessageViewFragment frag = new MessageViewFragment();
		frag.setArguments(bundle);
		// Set here for the first instance; onActivityCreated reads it again from the arguments, so
		// a recreated fragment also gets it.
		frag.alertDetails = bundle.getParcelable(AlertDetails.class.getName());
		return frag;
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 if (view == null) {
			 view = inflater.inflate(R.layout.message, container, false);
	        	
	        	webView = (WebView)view.findViewById(R.id.webview); 
	        	// The page is loaded from a string, so the base URL only serves to resolve
	        	// relative links.
	        	webView.loadDataWithBaseURL("fake://not/needed", data, "text/html", "utf-8", ""); 
	        	WebSettings settings = webView.getSettings();
	        	settings.setLoadWithOverviewMode(false);
	    } else if (view.getParent() != null) {
	    	((ViewGroup)view.getParent()).removeView(view);
	    }
	        
	    return view;        
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle b = getArguments();
		if(b != null) {
			alertDetails = b.getParcelable(AlertDetails.class.getName());
			// Requires the arguments to hold AlertDetails. Example: with no HTML, title "Sale" and
			// type X, data becomes "<h1>Sale</h1><p>X</p>".
			data = alertDetails.getContentHtml();
			if(data == null) {
				data = "<h1>" + alertDetails.getTitle() + "</h1><p>" + alertDetails.getType() + "</p>";
			}
			// Depends on onCreateView having set webView, which it does on the first inflation and
			// which stays set while the view is reused.
			webView.loadDataWithBaseURL("fake://not/needed", data, "text/html", "utf-8", "");
		}	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// allow swiping from anywhere again
		if (((SamyMainActivity)getSherlockActivity()).getSlidingMenu() != null)	{
			((SamyMainActivity)getSherlockActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();		
		
		// Relies on alertDetails having been set by newInstance or onActivityCreated before
		// resume.
		getSherlockActivity().getSupportActionBar().setTitle(alertDetails.getTitle());

    	// only allow swiping from the margin
    	if (((SamyMainActivity)getSherlockActivity()).getSlidingMenu() != null) {
    		((SamyMainActivity)getSherlockActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		}
	}
}
