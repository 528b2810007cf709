/*
 * Request body for GetMembershipCards, listing the companies whose cards are asked for. The ids
 * can only be given through addCompanyId, so with no add the list stays null.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class MembershipCardsRequestModel extends BaseRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "GetMembershipCards";
	}

	// API element names
	@SerializedName("CompanyIds")
	private List<Integer> companyIds;

	public MembershipCardsRequestModel() {
		// Default constructor
	}

	/**
	 * The list is created on first add.
	 */
	public void addCompanyId(final Integer companyId) {
		if (companyIds == null) {
			companyIds = new ArrayList<Integer>();
		}

		// Null ids and duplicates are appended as given.
		companyIds.add(companyId);
	}

}
