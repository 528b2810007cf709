/*
 * Request for the GetCompanies endpoint, with no fields beyond those it inherits.
 */
package net.eldavan.webservice.request;

@SuppressWarnings("serial")
public class CompaniesRequestModel extends BaseRequestModel {

    @Override
    public String getAPIEndPoint() {
        return "GetCompanies";
    }

    public CompaniesRequestModel() {
        // Default constructor
    }

}
