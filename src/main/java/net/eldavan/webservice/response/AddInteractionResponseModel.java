package net.eldavan.webservice.response;

/**
 * Response for adding interactions; relies entirely on the base fields.
 */
public class AddInteractionResponseModel extends BaseResponseModel
{
}
