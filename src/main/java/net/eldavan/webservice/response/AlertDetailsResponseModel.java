/*
 * Response that carries a list of alert details, which Gson maps to the JSON key "Alerts", next to
 * the success flag and message passed to BaseResponseModel.
 */
package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.AlertDetails;

public class AlertDetailsResponseModel extends BaseResponseModel{

    @SerializedName("Alerts")
    private List<AlertDetails> alertDetails;

    public AlertDetailsResponseModel() {
        super();
    }

    public AlertDetailsResponseModel(boolean success, String message) {
        super(success, message);
    }

    public List<AlertDetails> getAlertDetails() {
        return alertDetails;
    }

    public void setAlertDetails(List<AlertDetails> alertDetails) {

        this.alertDetails = alertDetails;
    }

    /**
     * The list stays null until setAlertDetails or deserialization fills it, so calling add on a
     * freshly constructed instance throws NullPointerException.
     */
    public boolean add(AlertDetails alert) {
        return alertDetails.add(alert);
    }
}
