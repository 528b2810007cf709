package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.MembershipCardSummary;

public class MembershipCardsResponseModel extends BaseResponseModel {

    /**
     * Card ids with their revisions, from the JSON key "MembershipCards"; null when the response omits it.
     */
    @SerializedName("MembershipCards")
    private List<MembershipCardSummary> membershipCards;

    /**
     * Returns the parsed field itself, null rather than empty when the key is missing, so callers
     * check before iterating over it.
     */
    public List<MembershipCardSummary> getMembershipCards() {
        return membershipCards;
    }
}
