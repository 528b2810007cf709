/*
 * Response model for the device details call, adding nothing to the base response.
 */
package net.eldavan.webservice.request;

import net.eldavan.webservice.response.BaseResponseModel;

@SuppressWarnings("serial")
public class SetEndUserDeviceResponseModel extends BaseResponseModel {

	public SetEndUserDeviceResponseModel() {
		super();
	}

}
