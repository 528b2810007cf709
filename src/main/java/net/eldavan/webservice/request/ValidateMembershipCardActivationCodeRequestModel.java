/*
 * Request for the ValidateMembershipCardActivationCode endpoint, pairing a card id with the
 * activation code to check, under the keys CardId and ActivationCode.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("serial")
public class ValidateMembershipCardActivationCodeRequestModel extends
		BaseRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "ValidateMembershipCardActivationCode";
	}

	// API element names
	@SerializedName("CardId")
	private int cardId;

	@SerializedName("ActivationCode")
	private String activationCode;

	/**
	 * Leaves cardId at 0 and activationCode null until the setters are called.
	 */
	public ValidateMembershipCardActivationCodeRequestModel() {
		// Default constructor
	}

	/**
	 * Fills both fields in one step for callers that already know the card and code.
	 */
	public ValidateMembershipCardActivationCodeRequestModel(final int cardId,
			final String activationCode) {
		this.cardId = cardId;
		this.activationCode = activationCode;
	}

	public int getCardId() {
		return cardId;
	}

	public void setCardId(final int cardId) {
		this.cardId = cardId;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(final String activationCode) {
		this.activationCode = activationCode;
	}

}
