/*
 * Request body for RegisterWithCompany: the company id and the values the user entered in that
 * company's registration fields, sent with the base request fields.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.FieldSubmission;

@SuppressWarnings("serial")
public class RegisterWithCompanyRequestModel extends BaseRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "RegisterWithCompany";
	}

	// API element names
	@SerializedName("CompanyId")
	private Integer companyId;

	/**
	 * Null until setSubmittedFields is called; after that the list is held as passed.
	 */
	@SerializedName("SubmittedFields")
	private List<FieldSubmission> submittedFields;

	public RegisterWithCompanyRequestModel() {
		// Default constructor
	}

	public void setCompanyId(final Integer companyId) {
		this.companyId = companyId;
	}

	public void setSubmittedFields(final List<FieldSubmission> submittedFields) {
		this.submittedFields = submittedFields;
	}

}
