/*
 * Asks the server to set the user's region, as a Runnable run off the UI thread. On success the
 * activity drops its database and changes region. On any failure an error toast is posted to the
 * UI thread and, if a previous region id was given, that region is made active again locally and
 * all loaders are refreshed.
 */
package com.daldeza.samy.async;

import android.util.Log;
import android.widget.Toast;

import com.daldeza.samy.R;
import com.daldeza.samy.SamyMainActivity;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import net.eldavan.webservice.Region;
import net.eldavan.webservice.request.SetRegionRequestModel;
import net.eldavan.webservice.response.SetRegionResponseModel;

public class SetRegionAsync implements Runnable{
	private static final String TAG = SetRegionAsync.class.getSimpleName();
	
	private Integer locationId = null;
	private Integer oldLocationId = null;
	private SamyMainActivity activity;			
	
	public SetRegionAsync(SamyMainActivity activity,int locationId, int oldLocationId)
	{
		this.locationId = locationId;
		this.activity = activity;		
		this.oldLocationId = oldLocationId;
	}

	@Override
	public void run() {
		SamyDataManager manager = SamyDataManager.getSamyDataManager(null);
		Sync2Manager sync2Manager = SamyDataManager.getSync2Manager();
		SetRegionRequestModel request = new SetRegionRequestModel();
		boolean successful = false;
		
		// A zero id is sent as an empty region id, any other id as its decimal text, so 12 becomes
		// "12".
		if(locationId == 0 )
			request.setRegionId("");				
		else
			request.setRegionId(locationId + "");			
		request.updateFrom(manager.getEndUserDetails());
		
		try {				
			
			SetRegionResponseModel response = sync2Manager.SetRegion(request);
			
			if(response != null && response.isSuccess()){					
				
				successful = true;
				Log.i(TAG,TAG + " was successful");
				// This runs on the calling thread inside the try, so if it throws, successful is
				// reset to false and the failure path below runs even though the server accepted
				// the change.
				activity.dropDatabaseAndChangeRegionOrLanguage(true,false);									
				
			}else if (response != null && response.getMessage() != null)			
			{
				Log.e(TAG,response.getMessage());				
			}else {
				Log.e(TAG,"response was null");								
			}				

		} catch (Exception e) {
			Log.e(TAG, "SetRegionAsync error: " + e.getMessage());
			successful = false;				
		}
		
		// Covers an unsuccessful response, a null response and any exception.
		if(!successful)
		{						
			activity.runOnUiThread(new Runnable() {			 			      
				@Override
				public void run() {
					Toast.makeText(activity, activity.getString(R.string.set_region_error), Toast.LENGTH_LONG).show();	
			 	     }
			});
			// Revert to the old region
			if (oldLocationId > 0)
			{
				// The old region is restored only for an id above zero that exists in the local
				// database.
				Region oldRegion = SamyDataManager.getDatabaseManager().getRegionById(oldLocationId);
				if (oldRegion != null)
				{
					SamyDataManager.getDatabaseManager().updateRegionAndMarkItAsActive(oldRegion);
					SamyLoaderManager.getInstance(activity).notifyDataChangedOnAll(getClass());
				}
			}
			
			
			
		}
		
	}


}
