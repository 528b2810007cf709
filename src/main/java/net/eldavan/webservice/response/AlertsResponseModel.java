package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.AlertSummary;

public class AlertsResponseModel extends BaseResponseModel {

    /**
     * Read from the JSON key "Alerts"; null when the response omits it.
     */
    @SerializedName("Alerts")
    private List<AlertSummary> alerts;

    /**
     * May be null; callers must check before iterating.
     */
    public List<AlertSummary> getAlerts() {
        return alerts;
    }
}
