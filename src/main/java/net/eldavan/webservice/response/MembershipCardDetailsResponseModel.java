/*
 * Response that holds the membership card list, which Gson maps to the JSON key "MembershipCards".
 */
package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.MembershipCardDetails;

public class MembershipCardDetailsResponseModel extends BaseResponseModel {

    /**
     * Left null when the key is absent from the JSON; package access lets other classes in this
     * package read it without the getter.
     */
    @SerializedName("MembershipCards")
    List<MembershipCardDetails> membershipCardDetails;

    public List<MembershipCardDetails> getMembershipCardDetails() {
        return membershipCardDetails;
    }

    public void setMembershipCardDetails(List<MembershipCardDetails> membershipCardDetails) {
        this.membershipCardDetails = membershipCardDetails;
    }
}
