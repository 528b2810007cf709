package net.eldavan.webservice.response;

/**
 * Response for setting the language; relies entirely on the base fields.
 */
public class SetLanguageResponseModel extends BaseResponseModel
{
}
