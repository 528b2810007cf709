package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.Language;

/**
 * With no getter, the parsed list cannot be read through this class.
 */
public class LanguagesResponseModel extends BaseResponseModel {

    /**
     * Read from the JSON key "Languages"; nothing reads it (GetLanguages has no caller).
     */
    @SerializedName("Languages")
    private List<Language> languages;
}
