package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.CompanySummary;

/**
 * Holds summaries only; the full company details come through CompanyDetailsResponseModel, read
 * from this same JSON key.
 */
public class CompaniesResponseModel extends BaseResponseModel {

    /**
     * Company ids with their revisions, from the JSON key "Companies"; null when the response omits it.
     */
    @SerializedName("Companies")
    private List<CompanySummary> companies;

    public List<CompanySummary> getCompanies() {
        return companies;
    }
}
