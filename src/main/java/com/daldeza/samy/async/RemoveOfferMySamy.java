/*
 * Removes vouchers from MySamy in the background by clearing their MySamy flag and saving each
 * one, then tells all loaders on the UI thread that data changed. An exception stops the remaining
 * vouchers and is only logged; the task returns true in every case, and the loaders are refreshed
 * regardless.
 */
package com.daldeza.samy.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.util.SamyDataManager;

import net.eldavan.webservice.VoucherDetails;

public class RemoveOfferMySamy extends AsyncTask<VoucherDetails, Integer, Boolean>{
	private static final String TAG = RemoveOfferMySamy.class.getSimpleName();
	private Context context;
	
	public RemoveOfferMySamy(Context context){
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(VoucherDetails... params) {
		try{
			for (VoucherDetails vd : params){
				vd.setMySamy(false);							
				
				Log.d(TAG, "Removing Offer from my samy: " + vd.getName());
				SamyDataManager.getDatabaseManager().updateVoucherDetails(vd);
			}			
		}catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage(), e);			
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Log.d(TAG, "Removed Offer from my samy!");
		SamyLoaderManager.getInstance(context).notifyDataChangedOnAll(getClass());
	}
}
