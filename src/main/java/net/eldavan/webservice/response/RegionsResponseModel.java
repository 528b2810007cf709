package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.Region;

public class RegionsResponseModel extends BaseResponseModel {

    /**
     * Read from the JSON key "Regions"; null when the response omits it.
     */
    @SerializedName("Regions")
    private List<Region> regions;

    /**
     * Returns the parsed field itself, or null, so a caller must check before iterating.
     */
    public List<Region> getRegions() {
        return regions;
    }
}
