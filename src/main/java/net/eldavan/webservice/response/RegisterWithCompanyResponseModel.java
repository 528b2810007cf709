/*
 * Response for registering with a company, adding only two constructors to BaseResponseModel.
 */
package net.eldavan.webservice.response;

public class RegisterWithCompanyResponseModel extends BaseResponseModel
{
    public RegisterWithCompanyResponseModel()
    {

    }

    public RegisterWithCompanyResponseModel(boolean success, String message)
    {
        super(success, message);
    }
}
