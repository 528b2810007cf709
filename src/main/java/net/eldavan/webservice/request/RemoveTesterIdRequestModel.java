/*
 * Request for the RemoveTesterId endpoint carrying one tester id under the JSON key TesterId, the
 * counterpart of the add-tester-id request.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("serial")
public class RemoveTesterIdRequestModel extends BaseRequestModel {

    @Override
    public String getAPIEndPoint() {
        return "RemoveTesterId";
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
