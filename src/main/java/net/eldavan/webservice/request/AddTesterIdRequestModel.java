/*
 * Request for the AddTesterId endpoint carrying one tester id, which Gson writes under the JSON
 * key TesterId.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("serial")
public class AddTesterIdRequestModel extends BaseRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "AddTesterId";
	}

	// API element names
	@SerializedName("TesterId")
	private String testerId;

	public String getTesterId() {
		return testerId;
	}

	public void setTesterId(final String testerId) {
		this.testerId = testerId;
	}

}
