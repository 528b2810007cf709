/*
 * Request body for the AddInteractions call: a list of Interaction objects under the key
 * Interactions, sent with the base request fields.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.Interaction;

@SuppressWarnings("serial")
public class AddInteractionsRequestModel extends BaseRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "AddInteractions";
	}

	// API element names
	@SerializedName("Interactions")
	private List<Interaction> interactions;

	public AddInteractionsRequestModel() {
		// Default constructor
	}

	/**
	 * The list is stored as given, not copied, and stays null until this is called.
	 */
	public void setInteractions(final List<Interaction> interactions) {
		this.interactions = interactions;
	}

}
