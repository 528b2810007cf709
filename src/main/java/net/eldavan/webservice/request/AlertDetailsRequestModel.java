/*
 * Request for the GetAlertDetails endpoint carrying a list of alert ids, serialized under the key
 * AlertIds.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class AlertDetailsRequestModel extends BaseRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "GetAlertDetails";
	}

	// API element names
	@SerializedName("AlertIds")
	private List<Integer> alertIds;

	public AlertDetailsRequestModel() {
		// Default constructor
		this.alertIds = new ArrayList<Integer>();
	}

	/**
	 * A null list is replaced with an empty one; a non-null list is kept by reference, so later
	 * changes to it show in the request.
	 */
	public AlertDetailsRequestModel(final List<Integer> alertIds) {
		if (alertIds != null) {
			this.alertIds = alertIds;
		} else {
			this.alertIds = new ArrayList<Integer>();
		}
	}

	public List<Integer> getAlertIds() {
		return alertIds;
	}

	public void setAlertIds(final List<Integer> alertIds) {
		this.alertIds = alertIds;
	}

	/**
	 * Throws NullPointerException if setAlertIds was given null, because this method does not
	 * recreate the list.
	 */
	public void addAlertId(final Integer alertId) {
		this.alertIds.add(alertId);
	}

}
