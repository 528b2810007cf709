/*
 * Request for the GetBranches endpoint, sending a company id, an optional range and an optional
 * search location under the keys CompanyId, Range and SearchLocation.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

import net.eldavan.webservice.Location;

@SuppressWarnings("serial")
public class BranchesRequestModel extends BaseRequestModel {

    @Override
    public String getAPIEndPoint() {
        return "GetBranches";
    }

    @SerializedName("CompanyId")
    private int companyId;

    /**
     * Boxed so it may be null; with Gson's default settings a null value is left out of the JSON.
     */
    @SerializedName("Range")
    private Integer range;

    @SerializedName("SearchLocation")
    private Location searchLocation;

    public BranchesRequestModel(final int companyId,
                                final Integer range) {
        this.companyId = companyId;
        this.range = range;
    }

    public int getCompanyId() {
        return this.companyId;
    }

    public void setCompanyId(final int companyId) {
        this.companyId = companyId;
    }

    public Integer getRange() {
        return this.range;
    }

    public void setRange(final Integer range) {
        this.range = range;
    }

    public Location getSearchLocation() {
        return searchLocation;
    }

    /**
     * Keeps the given object itself, so the change below also alters the caller's Location; for
     * example an accuracy of 0.0 becomes 1.0, while 0.5 is left as it is.
     */
    public void setSearchLocation(final Location location) {
        searchLocation = location;

        // A zero accuracy is sent as 1.0 instead
        if (searchLocation != null) {
            if (searchLocation.getLocationAccuracy().floatValue() == 0.0f) {
                searchLocation.setLocationAccuracy(1.0f);
            }
        }
    }
}
