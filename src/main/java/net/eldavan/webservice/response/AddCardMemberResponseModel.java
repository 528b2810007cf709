/*
 * Response for adding a card member, with no fields beyond those of BaseResponseModel.
 */
package net.eldavan.webservice.response;

public class AddCardMemberResponseModel extends BaseResponseModel
{
    public AddCardMemberResponseModel() {

    }

    public AddCardMemberResponseModel(boolean success, String message) {
        super(success, message);
    }
}
