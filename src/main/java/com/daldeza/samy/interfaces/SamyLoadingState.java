/*
 * Contract to show and hide a loading state and to supply its title, text and ProgressDialog.
 */
package com.daldeza.samy.interfaces;

import android.app.ProgressDialog;

public interface SamyLoadingState {
	public void showLoadingState();
	public void hideLoadingState();
	public String getLoadingStateTitle();
	public String getLoadingStateText();
	public ProgressDialog getProgressDialog();
}
