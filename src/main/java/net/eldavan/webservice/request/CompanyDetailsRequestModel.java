/*
 * Asks for the details of several companies in one GetCompanyDetails call. The ids come either all
 * at once through setCompanyIds or one at a time through addCompanyId.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class CompanyDetailsRequestModel extends BaseRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "GetCompanyDetails";
	}

	// API element names
	@SerializedName("CompanyIds")
	private List<Integer> companyIds;

	/**
	 * companyIds stays null until a value is set or added.
	 */
	public CompanyDetailsRequestModel() {
		// Default constructor
	}

	/**
	 * Creates the list on the first add. Duplicates are kept, so adding 5 twice sends [5, 5].
	 */
	public void addCompanyId(final Integer companyId) {
		if (companyIds == null) {
			companyIds = new ArrayList<Integer>();
		}

		companyIds.add(companyId);
	}

	public List<Integer> getCompanyIds() {
		return companyIds;
	}

	/**
	 * Replaces the list, which drops any ids added before.
	 */
	public void setCompanyIds(final List<Integer> companyIds) {
		this.companyIds = companyIds;
	}

}
