/*
 * Request for the GetLatestRegionRevision endpoint; it carries no fields of its own beyond the
 * inherited ones.
 */
package net.eldavan.webservice.request;

@SuppressWarnings("serial")
public class LatestRegionRevisionRequestModel extends BaseRequestModel {

    @Override
    public String getAPIEndPoint() {
        return "GetLatestRegionRevision";
    }

    public LatestRegionRevisionRequestModel() {
        // Default constructor
    }

}
