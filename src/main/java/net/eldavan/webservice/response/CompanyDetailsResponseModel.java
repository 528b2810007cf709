package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.CompanyDetails;

/**
 * Reads the same "Companies" key as CompaniesResponseModel, so the class a reply is parsed into
 * decides which shape Gson builds.
 */
public class CompanyDetailsResponseModel extends BaseResponseModel {

    /**
     * Full company details under the same key "Companies" as the summaries of CompaniesResponseModel.
     */
    @SerializedName("Companies")
    private List<CompanyDetails> companies;

    public List<CompanyDetails> getCompanies() {
        return companies;
    }
}
