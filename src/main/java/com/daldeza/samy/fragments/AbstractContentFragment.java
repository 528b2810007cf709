/*
 * Shows a web page in the WebView that the WebViewFragment superclass supplies, loading the URL
 * that each subclass returns from getPage. onCreateView sets up zoom, DOM storage, cache-first
 * loading and JavaScript, and registers this fragment as the key and touch listener of the
 * WebView. While the fragment is resumed, the action bar is hidden and the sliding menu can be
 * dragged open only from the margin; onStop puts back the action bar and full-screen dragging.
 * Back key releases walk the page history unless setBackNavigationDisabled(true) has been called.
 */
package com.daldeza.samy.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.util.SamyWebViewClient;
import com.slidingmenu.lib.SlidingMenu;

public abstract class AbstractContentFragment extends WebViewFragment 
      implements View.OnKeyListener, View.OnTouchListener { 
   private static final String TAG = AbstractContentFragment.class.getSimpleName(); 
   /**
    * Dismissed and set to null by onKey and onBackPressed; while it is non-null and showing, a
    * Back release dismisses it rather than navigating.
    */
   private ProgressDialog dialog; 
   /**
    * While true, onKey leaves Back releases unconsumed, so the page history is not walked.
    */
   private boolean backNavigationDisabled = false; 
  
   @Override 
   public void onCreate(Bundle savedInstanceState) { 
      super.onCreate(savedInstanceState); 
      // The instance survives configuration changes, so backNavigationDisabled and dialog keep
      // their values across rotation.
      setRetainInstance(true); 
   } 
 
   public boolean isBackNavigationDisabled() { 
      return backNavigationDisabled; 
   } 
 
   public void setBackNavigationDisabled(boolean backNavigationDisabled) { 
      this.backNavigationDisabled = backNavigationDisabled; 
   } 
 
   @SuppressLint({ "SetJavaScriptEnabled", "NewApi" }) 
   @Override 
   public View onCreateView(LayoutInflater inflater, ViewGroup container, 
         Bundle savedInstanceState) { 
      View result = super.onCreateView(inflater, container, savedInstanceState); 
      // getPage is called during view creation, so a subclass must be able to return its URL by
      // then.
      getWebView().loadUrl(getPage()); 
      // An initial scale of 0 lets the WebView pick its default scale.
      getWebView().setInitialScale(0); 
      getWebView().getSettings().setSupportZoom(true); 
      getWebView().getSettings().setBuiltInZoomControls(true); 
      getWebView().getSettings().setUseWideViewPort(true); 
      getWebView().setWebViewClient(new SamyWebViewClient(getActivity())); 
      getWebView().getSettings().setDomStorageEnabled(true); 
      // Cached content is used whenever present, even if expired, and the network is tried only
      // when nothing is cached; the app cache limit below is 8 * 1024 * 1024 = 8,388,608 bytes.
      getWebView().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); 
      getWebView().getSettings().setAppCacheMaxSize(8 * 1024 * 1024); 
      getWebView().getSettings().setJavaScriptEnabled(true); 
      getWebView().setOnKeyListener(this); 
      // Key events go to the focused view, so the WebView needs focus for onKey to see Back
      // presses.
      getWebView().requestFocus(View.FOCUS_DOWN); 
      // setLayerType and setDisplayZoomControls exist only from API 11, hence the check; hiding
      // the display controls removes the on-screen buttons while pinch zoom stays on.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){ 
         getWebView().setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
         getWebView().getSettings().setDisplayZoomControls(false); 
      } 
      getWebView().setOnTouchListener(this); 
      return result; 
   }

   @Override
   public void onResume() {
      super.onResume();
      getSherlockActivity().getSupportActionBar().hide();
      // The cast requires the host activity to be SamyMainActivity; margin mode lets horizontal
      // gestures in the page reach the WebView instead of opening the menu.
      if(((SamyMainActivity)getSherlockActivity()).getSlidingMenu()!=null){
         ((SamyMainActivity)getSherlockActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
      }
   }

   @Override
   public void onStop() {
      super.onStop();
      // Undoes what onResume changed, in reverse order.
      if(((SamyMainActivity)getSherlockActivity()).getSlidingMenu()!=null){
         ((SamyMainActivity)getSherlockActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
      }
      getSherlockActivity().getSupportActionBar().show();
   }
 
   /**
    * Only a Back key release is consumed: it goes back in the page history, or dismisses a dialog
    * that is showing. With no page to go back to, or back navigation disabled, the event goes to
    * normal handling.
    */
   @Override 
   public boolean onKey(View v, int keyCode, KeyEvent event) { 
      boolean result = false; 
      if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) { 
         Log.e("WebView#OnKeyListener", "dismiss"); 
         // Back button was pressed, so we manually check if we've been showing  
         // a page dialog which we may need to dismiss before we handle this  
         // event 
         if ((dialog == null || !dialog.isShowing()) && getWebView().canGoBack() && !backNavigationDisabled) { 
            Log.e("WebView#OnKeyListener", "goBack() backNavigationDisabled: " + backNavigationDisabled); 
            getWebView().goBack(); 
         } else if (!getWebView().canGoBack() || backNavigationDisabled) { 
            Log.e("WebView#OnKeyListener", "return() backNavigationDisabled: " + backNavigationDisabled); 
            return result; 
         } 
         // Reached after goBack(), or when the dialog is still showing; either way any dialog is
         // cleared and the key is consumed.
         if (dialog != null) { 
            dialog.dismiss(); 
         } 
         dialog = null; 
         result = true; 
      } 
      return result; 
   } 
 
   @Override 
   public void onBackPressed() { 
      // Unlike onKey, this never calls goBack; it only dismisses and clears the dialog.
      Log.e("onBackPressed", "onBackPressed"); 
      if (dialog != null) { 
         dialog.dismiss(); 
         dialog = null; 
      } 
   } 
 
   @Override 
   public boolean onTouch(View v, MotionEvent event) { 
      // A press or release puts focus back on the WebView so that later Back keys reach onKey;
      // returning false lets the WebView still handle the touch.
      switch(event.getAction() ) { 
      case MotionEvent.ACTION_DOWN: 
      case MotionEvent.ACTION_UP: 
         if (!v.hasFocus()) { 
            v.requestFocus(); 
         } 
         break; 
      } 
      return false; 
   } 
   
   /**
    * Supplies the URL that onCreateView loads.
    */
   abstract String getPage();
}
