package net.eldavan.webservice;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import net.eldavan.webservice.request.BaseRequestModel;

import java.util.Date;

/**
 * A position as the server receives it (JSON "SearchLocation" of a branch request, "Location" of
 * an interaction). The columns serve the subclass InteractionLocation, which stores it.
 */
public class Location
{
	@SerializedName("Latitude")
	@DatabaseField(columnName = "latitude")
	private Double	latitude;

	@SerializedName("Longitude")
	@DatabaseField(columnName = "longitude")
	private Double	longitude;

	/**
	 * Never left null by the constructors that take a position: callers unbox it.
	 */
	@SerializedName("LocationAccuracy")
	@DatabaseField(columnName = "location_accuracy")
	private Float	locationAccuracy;

	@SerializedName("LocationTimestamp")
	@DatabaseField(columnName = "location_timestamp")
	private Date	locationTimestamp;

	/**
	 * Leaves every field null, for Gson and ORMLite.
	 */
	public Location()
	{
	}

	/**
	 * The fix's time is in milliseconds since the epoch, which is what Date takes.
	 */
	public Location(final android.location.Location location)
	{
		this(location, new Date(location.getTime()));
	}

	public Location(final android.location.Location location, final Date locationTimestamp)
	{
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		// getAccuracy() gives 0 for a fix without an accuracy, so this field is never null here.
		this.locationAccuracy = location.getAccuracy();
		this.locationTimestamp = locationTimestamp;
	}

	/**
	 * Takes the position that request.updateFrom(location, timestamp) stored in the request.
	 */
	public Location(final BaseRequestModel request)
	{
		this.latitude = request.getLatitude();
		this.longitude = request.getLongitude();
		// Falls back to 0f when the request has no accuracy. Latitude and longitude may still be
		// null.
		this.locationAccuracy = request.getLocationAccuracy() == null ? 0f : request.getLocationAccuracy();
		this.locationTimestamp = request.getLocationTimestamp();
	}

	public Float getLocationAccuracy()
	{
		return this.locationAccuracy;
	}

	public void setLocationAccuracy(final Float locationAccuracy)
	{
		this.locationAccuracy = locationAccuracy;
	}

	@Override
	public String toString()
	{
		return "Location [latitude=" + this.latitude + ", longitude=" + this.longitude + ", locationAccuracy=" + this.locationAccuracy + ", locationTimestamp="
			+ this.locationTimestamp + "]";
	}
}
