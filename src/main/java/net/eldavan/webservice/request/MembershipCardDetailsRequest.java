/*
 * Request for the GetMembershipCardDetails endpoint carrying card ids under the key
 * MembershipCardIds, which can be set directly, added one at a time or taken from card summaries.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import net.eldavan.webservice.MembershipCardSummary;

public class MembershipCardDetailsRequest extends BaseRequestModel {

    @SerializedName("MembershipCardIds")
    List<Integer> cardIds;

    public List<Integer> getCardIds() {
        return cardIds;
    }

    public void setCardIds(List<Integer> cardIds) {
        this.cardIds = cardIds;
    }

    /**
     * The list starts out null, so it is created here on first use before appending.
     */
    public void addCardId(Integer id) {
        if (cardIds == null) {
            cardIds = new ArrayList<Integer>();
        }
        cardIds.add(id);
    }

    /**
     * Replaces any earlier ids with the summaries' ids in their order; a null argument throws
     * NullPointerException.
     */
    public void setCardSummaries(List<MembershipCardSummary> cardSummaries) {
        cardIds = new ArrayList<Integer>();

        for (MembershipCardSummary summary : cardSummaries) {
            cardIds.add(summary.getId());
        }
    }

    @Override
    public String getAPIEndPoint() {
        return "GetMembershipCardDetails";
    }

}
