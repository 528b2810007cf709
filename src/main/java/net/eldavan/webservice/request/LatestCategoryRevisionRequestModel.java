/*
 * Request for the GetLatestCategoryRevision endpoint; it carries no fields of its own beyond the
 * inherited ones.
 */
package net.eldavan.webservice.request;

@SuppressWarnings("serial")
public class LatestCategoryRevisionRequestModel extends BaseRequestModel {

    @Override
    public String getAPIEndPoint() {
        return "GetLatestCategoryRevision";
    }

    public LatestCategoryRevisionRequestModel() {
        // Default constructor
    }

}
