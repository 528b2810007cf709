/*
 * Request for the GetCategories endpoint, with no fields beyond those it inherits.
 */
package net.eldavan.webservice.request;

@SuppressWarnings("serial")
public class CategoriesRequestModel extends BaseRequestModel {

    @Override
    public String getAPIEndPoint() {
        return "GetCategories";
    }

    public CategoriesRequestModel() {
        // Default constructor
    }

}
