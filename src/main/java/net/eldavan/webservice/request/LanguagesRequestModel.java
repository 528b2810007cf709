/*
 * Request for the GetLanguages endpoint, with no fields beyond those it inherits.
 */
package net.eldavan.webservice.request;

@SuppressWarnings("serial")
public class LanguagesRequestModel extends BaseRequestModel {

    @Override
    public String getAPIEndPoint() {
        return "GetLanguages";
    }

    public LanguagesRequestModel() {
        // Default constructor
    }

}
