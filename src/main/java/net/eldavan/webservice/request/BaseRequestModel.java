package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import net.eldavan.webservice.EndUserDetails;

/**
 * Fields sent with every request: the user, the client and, when known, the device location.
 */
@SuppressWarnings("serial")
public abstract class BaseRequestModel extends APIRequest implements Serializable {

	// API element names
	@SerializedName("UserId")
	protected String userId;

	/**
	 * No Context is at hand in the constructors, so the platform name stands for the client.
	 */
	@SerializedName("ClientVersion")
	protected String clientVersion = "Android";

	/**
	 * Boxed, so a request without a location has null coordinates and accuracy.
	 */
	@SerializedName("Latitude")
	protected Double latitude;

	@SerializedName("Longitude")
	protected Double longitude;

	@SerializedName("LocationAccuracy")
	protected Float locationAccuracy;

	@SerializedName("LocationTimestamp")
	protected Date locationTimestamp;

	/**
	 * Transient, so Gson sends only the values copied from it above.
	 */
	protected transient android.location.Location location;

	public BaseRequestModel() {
		// Default constructor
	}

	/**
	 * Takes the user id; null (no user stored yet) leaves the request without one.
	 */
	public void updateFrom(final EndUserDetails endUserDetails) {
		// A null user keeps any user id set before.
		if (endUserDetails != null) {
			this.userId = endUserDetails.getId();
		}
	}

	/**
	 * Takes the coordinates and accuracy of the location; a null location changes nothing.
	 */
	public void updateFrom(final android.location.Location location, final Date locationTimestamp) {
		// A null location also leaves the timestamp unchanged, even when one is passed.
		if (location != null) {
			this.location = location;
			// Copied at call time; later changes to the Location object do not reach these fields.
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
			this.locationAccuracy = location.getAccuracy();
			// The caller's timestamp, not the Location's own time.
			this.locationTimestamp = locationTimestamp;
		}
	}

	public android.location.Location getLocation() {
		return location;
	}

	public Date getLocationTimestamp() {
		return locationTimestamp;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Float getLocationAccuracy() {
		return locationAccuracy;
	}

}
