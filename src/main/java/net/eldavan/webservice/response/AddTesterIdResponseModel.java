/*
 * Response for adding a tester id; it declares no fields and hands both constructors to
 * BaseResponseModel.
 */
package net.eldavan.webservice.response;

public class AddTesterIdResponseModel extends BaseResponseModel
{
    public AddTesterIdResponseModel() {

        super();
    }

    public AddTesterIdResponseModel(boolean success, String message) {
        super(success, message);
    }
}
