/*
 * Base for the app's SherlockFragments, giving subclasses a no-op back handler and a shared
 * cancelable progress dialog. showLoadingState builds the dialog from getLoadingStateTitle and
 * getLoadingStateText, which are empty unless overridden. hideLoadingState dismisses the dialog
 * and clears the field, and onPause calls it so no dialog outlives the paused screen.
 */
package com.daldeza.samy.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragment;
import com.daldeza.samy.interfaces.SamyLoadingState;

/**
 * 
 * This class contains all SherlockFragment methods that can be shared for all used Fragments
 * 
 */

public class SamyBaseFragment extends SherlockFragment implements SamyOnBackPressed, SamyLoadingState {

	protected ProgressDialog progressDialog;
	
	public SamyBaseFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	public void onBackPressed(){
		// does nothing by default
	}
	
	@Override
	public void showLoadingState(){
		
		// Without an attached activity no dialog is made, and progressDialog stays as it was.
		if(getSherlockActivity() != null){
			progressDialog = ProgressDialog.show(getSherlockActivity(),  getLoadingStateTitle(), getLoadingStateText());
		   	progressDialog.setCancelable(true);		    
		}
	}
	
	@Override
	public void hideLoadingState(){
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public String getLoadingStateTitle() {
		return "";
	}

	@Override
	public String getLoadingStateText() {
		return "";
	}
	

	public ProgressDialog getProgressDialog(){
		return progressDialog;
	}
	
	@Override
	public void onPause() {
		hideLoadingState();
		super.onPause();
	}
	
	

}
