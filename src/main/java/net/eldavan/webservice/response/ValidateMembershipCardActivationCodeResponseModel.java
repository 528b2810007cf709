/*
 * Response that says whether a membership card activation code is valid, read by Gson from the
 * JSON key "Valid".
 */
package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

public class ValidateMembershipCardActivationCodeResponseModel extends BaseResponseModel {

    @SerializedName("Valid")
    private Boolean valid;

    /**
     * This is a boxed Boolean that is null when the key was absent, so unboxing it directly in a
     * condition can throw.
     */
    public Boolean isValid() {
        return valid;
    }

    public void setValid(Boolean valid) {
        this.valid = valid;
    }
}
