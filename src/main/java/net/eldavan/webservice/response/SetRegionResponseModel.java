package net.eldavan.webservice.response;

/**
 * Response for setting the region; relies entirely on the base fields.
 */
public class SetRegionResponseModel extends BaseResponseModel
{
}
