package com.daldeza.samy.loaders;

import android.content.Context;
import android.util.Log;

import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.List;

import net.eldavan.webservice.Category;

/**
 * Loads categories of the given type from the local database through the shared list loader base.
 */
public class CategoryListLoader extends SamyListLoader<Category> {
	private static final String TAG = CategoryListLoader.class.getSimpleName();

	private String type;

	public CategoryListLoader(Context context, String type) {
		super(context);
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/**
	 * A new type takes effect on the next load; the cached result is not cleared here.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public List<Category> loadInBackground() {
		try {
			DatabaseManager databaseManager = SamyDataManager.getDatabaseManager();
			// The result is stored as the cached result before being returned so a restart can
			// reuse it.
			setCachedResult(databaseManager.getCategoriesByType(type));
			return getCachedResult();
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}

		// Returned only when the database call throws; the cached result keeps its earlier value.
		return null;
	}
	
}
