package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

public class LatestRegionRevisionResponseModel extends BaseResponseModel {

    /**
     * The newest revision of the server's regions; an int, so a missing "Revision" key reads as 0.
     */
    @SerializedName("Revision")
    private int revision;

    /**
     * A 0 cannot be told apart from a reply that sent no revision at all.
     */
    public int getRevision() {
        return revision;
    }
}
