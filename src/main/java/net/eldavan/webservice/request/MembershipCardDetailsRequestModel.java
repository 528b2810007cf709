/*
 * Request for the GetMembershipCardDetails endpoint holding a single card id.
 */
package net.eldavan.webservice.request;

@SuppressWarnings("serial")
public class MembershipCardDetailsRequestModel extends BaseRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "GetMembershipCardDetails";
	}

	/**
	 * Has no SerializedName, so Gson names it after the field itself, membershipCardId.
	 */
	private int membershipCardId;

	public MembershipCardDetailsRequestModel() {
		// Default constructor
	}

	public int getMembershipCardId() {
		return this.membershipCardId;
	}

	public void setMembershipCardId(final int membershipCardId) {
		this.membershipCardId = membershipCardId;
	}

}
