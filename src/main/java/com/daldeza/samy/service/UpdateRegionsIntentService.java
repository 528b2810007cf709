/*
 * Brings the locally stored regions up to the server's latest region revision and marks one of
 * them as selected. It compares the server's revision with the newest one saved. When nothing is
 * saved or the saved one is older, it downloads all regions and writes each one. The user's saved
 * region id, read before any network call, decides which region is flagged; without a usable id,
 * the region whose id is 2 is flagged instead.
 */
package com.daldeza.samy.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import java.io.IOException;
import java.util.List;

import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.Region;
import net.eldavan.webservice.request.LatestRegionRevisionRequestModel;
import net.eldavan.webservice.request.RegionsRequestModel;
import net.eldavan.webservice.response.LatestRegionRevisionResponseModel;
import net.eldavan.webservice.response.RegionsResponseModel;

public class UpdateRegionsIntentService extends IntentService {
	private static final String TAG = UpdateRegionsIntentService.class.getSimpleName();
	
	public UpdateRegionsIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Set up data managers
		SamyDataManager dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
		DatabaseManager databaseManager = SamyDataManager.getDatabaseManager();
		Sync2Manager sync2Manager = SamyDataManager.getSync2Manager();
		
		// Read from the database, while dataManager supplies the details sent with the requests.
		EndUserDetails endUserDetails = databaseManager.getEndUserDetails();
		
		try {
			LatestRegionRevisionRequestModel regReq = new LatestRegionRevisionRequestModel();
			regReq.updateFrom(dataManager.getEndUserDetails());
			LatestRegionRevisionResponseModel regResp = sync2Manager.GetLatestRegionRevision(regReq);
			
			// A null answer ends the run without touching the database.
			if (regResp == null) {
				Log.e(TAG, "Error retrieving region, is internet available?");
				return;
			}
			
			int currentRegionRevision = regResp.getRevision();
	
			Region newestSavedRegion = databaseManager.getNewestRegionRevision();
			
			// Example: saved revision 3 against server revision 4 downloads. An equal or newer
			// saved revision skips the download.
			if (newestSavedRegion == null || newestSavedRegion.getRevision() < currentRegionRevision) {
				RegionsRequestModel request = new RegionsRequestModel();
				request.updateFrom(dataManager.getEndUserDetails());
				RegionsResponseModel response = sync2Manager.GetRegions(request);
				List<Region> regions = response.getRegions();
				if (regions != null && regions.isEmpty() == false) {
					// A null region id and an id of 0 both count as no region chosen and fall to
					// the default branch.
					if (endUserDetails != null && endUserDetails.getRegionId() != null && endUserDetails.getRegionId().intValue() != 0) {
						for (Region region : regions) {
							// Integer equality compares by value, so a user with region id 7 gets
							// the region whose id is 7 flagged. Every region is still written,
							// flagged or not.
							if (endUserDetails.getRegionId().equals(region.getId())) {
								region.setSelected(true);
							}
							databaseManager.updateRegion(region, true);
						}
					} else {
						for (Region region : regions) {
							Log.i(TAG, "Retrieved Region: " + region.getTitle());
							// Pre-select region 2 when the user has no region yet
							if (region.getId() == 2) {
								region.setSelected(true);
							}
							databaseManager.updateRegion(region, true);
						}
					}
				} else {
					Log.i(TAG, "Regions were empty or null");
				}
			} else {
				Log.i(TAG, "Regions in the DB are in sync with the server revision");
			}
		} catch (IOException err) {
			Log.e(TAG, "Error getting regions", err);
		}
	}

}
