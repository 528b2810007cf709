/*
 * Request body for the AddCardMember call: Gson sends the card id, the revision and the submitted
 * field values together with the base request fields. Callers fill it through the setters before
 * it is sent.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.FieldSubmission;

@SuppressWarnings("serial")
public class AddCardMemberRequestModel extends BaseRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "AddCardMember";
	}

	// API element names
	@SerializedName("CardId")
	private Integer cardId;

	/**
	 * Boxed, so a request whose revision was never set sends none.
	 */
	@SerializedName("Revision")
	private Integer revision;

	/**
	 * Null until setSubmittedFields runs. After that the caller's list is held as passed, so later
	 * changes to that list show up in the request.
	 */
	@SerializedName("SubmittedFields")
	private List<FieldSubmission> submittedFields;

	public AddCardMemberRequestModel() {
		// Default constructor
	}

	public Integer getCardId() {
		return cardId;
	}

	public void setCardId(final Integer cardId) {
		this.cardId = cardId;
	}

	public void setRevision(final Integer revision) {
		this.revision = revision;
	}

	public void setSubmittedFields(final List<FieldSubmission> submittedFields) {
		this.submittedFields = submittedFields;
	}

}
