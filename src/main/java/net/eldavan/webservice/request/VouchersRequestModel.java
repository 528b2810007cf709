/*
 * Request for the GetVouchers endpoint carrying company ids under the key CompanyIds, built up one
 * at a time or set as a whole list.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class VouchersRequestModel extends BaseRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "GetVouchers";
	}

	// API element names
	@SerializedName("CompanyIds")
	private List<Integer> companyIds;

	public VouchersRequestModel() {
		// Default constructor
	}

	/**
	 * Starts a new list on the first call; each int is boxed to Integer when added, and a list
	 * passed earlier to setCompanyIds is appended to directly.
	 */
	public void addCompanyId(final int companyId) {
		if (companyIds == null) {
			companyIds = new ArrayList<Integer>();
		}

		companyIds.add(companyId);
	}

	public List<Integer> getCompanyIds() {
		return companyIds;
	}

	public void setCompanyIds(final List<Integer> companyIds) {
		this.companyIds = companyIds;
	}

}
