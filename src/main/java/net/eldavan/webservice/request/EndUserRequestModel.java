package net.eldavan.webservice.request;

/**
 * Asks for the user of this device; sends the same device description as
 * SetEndUserDeviceRequestModel, by which the server finds the user.
 */
@SuppressWarnings("serial")
public class EndUserRequestModel extends SetEndUserDeviceRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "GetEndUser";
	}

	/**
	 * Copies the device fields; a null device throws NullPointerException.
	 */
	public EndUserRequestModel(final SetEndUserDeviceRequestModel device) {
		// Copies only these five fields; the source's user id and location are not taken.
		setDeviceId(device.getDeviceId());
		setDeviceName(device.getDeviceName());
		setDeviceModel(device.getDeviceModel());
		setDeviceOS(device.getDeviceOS());
		setScreenSettings(device.getScreenSettings());
	}

}
