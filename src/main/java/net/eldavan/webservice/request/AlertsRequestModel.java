/*
 * Request for the GetAlerts endpoint; it adds no fields of its own.
 */
package net.eldavan.webservice.request;

@SuppressWarnings("serial")
public class AlertsRequestModel extends BaseRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "GetAlerts";
	}

	public AlertsRequestModel() {
		// Default constructor
	}

}
