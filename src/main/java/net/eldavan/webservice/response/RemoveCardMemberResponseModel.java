package net.eldavan.webservice.response;

/**
 * Response for removing a card member; relies entirely on the base fields.
 */
public class RemoveCardMemberResponseModel extends BaseResponseModel
{
}
