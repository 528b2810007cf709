/*
 * Brings the locally stored categories up to the server's latest revision. It asks the server for
 * its current category revision and compares it with the newest revision saved in the database.
 * Only when nothing is saved, or the saved revision is older, does it download the full list,
 * write each category and tell both category loaders to reload.
 */
package com.daldeza.samy.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.daldeza.samy.loaders.SamyLoaderConstants;
import com.daldeza.samy.loaders.SamyLoaderManager;
import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;
import com.daldeza.samy.util.Sync2Manager;

import java.io.IOException;
import java.util.List;

import net.eldavan.webservice.Category;
import net.eldavan.webservice.request.CategoriesRequestModel;
import net.eldavan.webservice.request.LatestCategoryRevisionRequestModel;
import net.eldavan.webservice.response.CategoriesResponseModel;
import net.eldavan.webservice.response.LatestCategoryRevisionResponseModel;

public class UpdateCategoriesIntentService extends IntentService {
	private static final String TAG = UpdateCategoriesIntentService.class.getSimpleName();
	
	public UpdateCategoriesIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SamyDataManager dataManager = SamyDataManager.getSamyDataManager(getApplicationContext());
		DatabaseManager databaseManager = SamyDataManager.getDatabaseManager();
		Sync2Manager sync2Manager = SamyDataManager.getSync2Manager();
		try {
			LatestCategoryRevisionRequestModel catReq = new LatestCategoryRevisionRequestModel();
			catReq.updateFrom(dataManager.getEndUserDetails());
			// Only IOException is caught below. Any other exception thrown by these calls leaves
			// onHandleIntent.
			LatestCategoryRevisionResponseModel catResp = sync2Manager.GetLatestCategoryRevision(catReq);
			int currentCategoryRevision = catResp.getRevision();

			Category newestSavedCategory = databaseManager.getNewestCategoryRevision();
			
			// Example: saved revision 4 against server revision 5 triggers a download. A saved 5
			// against 5, or a saved revision above the server's, skips it.
			if (newestSavedCategory == null || newestSavedCategory.getRevision() < currentCategoryRevision) {
				CategoriesRequestModel request = new CategoriesRequestModel();
				request.updateFrom(dataManager.getEndUserDetails());
				CategoriesResponseModel response = sync2Manager.GetCategories(request);
				List<Category> categories = response.getCategories();
				// An empty or null list leaves the database and loaders untouched even though the
				// revision check asked for an update. The saved revision therefore stays the same
				// and the next run checks again.
				if (categories != null && categories.isEmpty() == false) {
					for (Category category : categories) {
						databaseManager.updateCategory(category);
					}
					// Both category loaders are told to reload after every category has been
					// written.
					SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChanged(SamyLoaderConstants.LOADER_COMPANY_CATEGORY_LIST, getClass());
					SamyLoaderManager.getInstance(getApplicationContext()).notifyDataChanged(SamyLoaderConstants.LOADER_OFFER_CATEGORY_LIST, getClass());
				} else {
					Log.i(TAG, "Categories were empty or null");
				}
			} else {
				Log.i(TAG, "Categories in the DB are in sync with the server revision");
			}
		} catch (IOException err) {
			Log.e(TAG, "Error getting categories", err);
		}
	}

}
