/*
 * Request for the RemoveCardMember endpoint carrying one card id, sent under its field name cardId
 * because no SerializedName is given; it stays 0 until set.
 */
package net.eldavan.webservice.request;

@SuppressWarnings("serial")
public class RemoveCardMemberRequestModel extends BaseRequestModel {

    @Override
    public String getAPIEndPoint() {
        return "RemoveCardMember";
    }

    // Request specific elements
    private int cardId;

    public RemoveCardMemberRequestModel() {
        // Default constructor
    }

    public int getCardId() {
        return this.cardId;
    }

    public void setCardId(final int cardId) {
        this.cardId = cardId;
    }

}
