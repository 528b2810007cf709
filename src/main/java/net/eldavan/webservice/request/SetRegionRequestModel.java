/*
 * Request for the SetRegion endpoint carrying a region id, held as a String and sent under the key
 * RegionId.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("serial")
public class SetRegionRequestModel extends BaseRequestModel {

    @Override
    public String getAPIEndPoint() {
        return "SetRegion";
    }

    // API element names
    @SerializedName("RegionId")
    private String regionId;

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

}
