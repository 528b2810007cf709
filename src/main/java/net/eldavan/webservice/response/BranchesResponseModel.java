package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.Branch;

/**
 * A reply's branch list, parsed by Gson; callers must check getBranches() for null before
 * iterating.
 */
public class BranchesResponseModel extends BaseResponseModel {

    /**
     * Read from the JSON key "Branches"; null when the response omits it.
     */
    @SerializedName("Branches")
    private List<Branch> branches;

    public List<Branch> getBranches() {
        return branches;
    }
}
