/*
 * Response for removing a tester id, with only the members inherited from BaseResponseModel.
 */
package net.eldavan.webservice.response;

public class RemoveTesterIdResponseModel extends BaseResponseModel
{
}
