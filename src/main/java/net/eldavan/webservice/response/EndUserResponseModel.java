package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

import net.eldavan.webservice.EndUserDetails;
import net.eldavan.webservice.TesterId;

/**
 * Carries the user's fields flat beside the base fields.
 */
public class EndUserResponseModel extends BaseResponseModel {

    // API element names
    @SerializedName("Id")
    private String id;

    @SerializedName("LanguageCode")
    private String languageCode;

    /**
     * Integer, not int, so a missing "RegionId" stays null instead of reading as 0.
     */
    @SerializedName("RegionId")
    private Integer regionId;

    @SerializedName("Firstname")
    private String firstname;

    @SerializedName("Lastname")
    private String lastname;

    @SerializedName("Dob")
    private Date dob;

    @SerializedName("TesterIds")
    private List<TesterId> testerIds;

    /**
     * Returns null when the reply names no user id, otherwise a new EndUserDetails holding the
     * fields above.
     */
    public EndUserDetails convertToEndUserDetails() {
        // Without an id there is no user to hand on, so the other fields are dropped even when the
        // reply carries them.
        if (id == null) {
            return null;
        }

        final EndUserDetails endUserDetails = new EndUserDetails();
        endUserDetails.setId(id);
        endUserDetails.setLanguageCode(languageCode);
        endUserDetails.setRegionId(regionId);
        endUserDetails.setFirstname(firstname);
        endUserDetails.setLastname(lastname);
        endUserDetails.setDob(dob);
        endUserDetails.setTesterIds(testerIds);
        return endUserDetails;
    }
}
