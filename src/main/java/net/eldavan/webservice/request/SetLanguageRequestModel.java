/*
 * Request for the SetLanguage endpoint carrying one language code, serialized under the key
 * LanguageCode while the Java field is named code.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("serial")
public class SetLanguageRequestModel extends BaseRequestModel {

    @Override
    public String getAPIEndPoint() {
        return "SetLanguage";
    }

    // API element names
    @SerializedName("LanguageCode")
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
