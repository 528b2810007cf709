package com.daldeza.samy.loaders;

import android.content.Context;
import android.util.Log;

import com.daldeza.samy.util.DatabaseManager;
import com.daldeza.samy.util.SamyDataManager;

import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.CompanyDetails;
import net.eldavan.webservice.MembershipCardDetails;

/**
 * Lists the membership cards of one company read from the local database.
 */
public class MembershipCardListLoader extends
		SamyListLoader<MembershipCardDetails> {

	private int companyId;

	public MembershipCardListLoader(Context context, int companyId) {
		super(context);
		this.companyId = companyId;
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public List<MembershipCardDetails> loadInBackground() {
		try {
			DatabaseManager databaseManager = SamyDataManager
					.getDatabaseManager();
			// A missing company or one without cards gives no new cached result.
			CompanyDetails cd = databaseManager.getCompanyDetailsById(companyId);
			List<MembershipCardDetails> result = new ArrayList<MembershipCardDetails>();
			if (cd != null && cd.getMembershipCards() != null) {
				result.addAll(cd.getMembershipCards());
				// The cards are copied into a new list before caching, so changes to this list do
				// not touch the company object.
				setCachedResult(result);
			}
			
			// When the company or its cards were missing, this returns whatever was cached before,
			// possibly null.
			return getCachedResult();
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage(), e);
		}

		return null;
	}

}
