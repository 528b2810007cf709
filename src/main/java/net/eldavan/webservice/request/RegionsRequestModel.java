/*
 * Request for the GetRegions endpoint, with no fields beyond those it inherits.
 */
package net.eldavan.webservice.request;

@SuppressWarnings("serial")
public class RegionsRequestModel extends BaseRequestModel {

    @Override
    public String getAPIEndPoint() {
        return "GetRegions";
    }

    public RegionsRequestModel() {
        // Default constructor
    }

}
