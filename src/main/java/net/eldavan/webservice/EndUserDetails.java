/*
 * Keeps the device user's profile (id, language, region, names, date of birth and tester ids),
 * mapped by Gson and stored in the end_user_details table by ORMLite. Setters let the app change
 * each value before the record is stored or sent. The tester ids are loaded lazily through the
 * endUserDetails field of each TesterId.
 */
package net.eldavan.webservice;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;
import java.util.Date;

/**
 * The user of this device as the server knows it (answer of GetEndUser). Every request carries
 * its id.
 */
@DatabaseTable(tableName = "end_user_details")
public class EndUserDetails
{
	/**
	 * The server's user id, a UUID string.
	 */
	@SerializedName("Id")
	@DatabaseField(columnName = "id", id = true)
	private String					id;

	/**
	 * Both may be null when the JSON leaves them out; regionId is a boxed Integer for that reason.
	 */
	@SerializedName("LanguageCode")
	@DatabaseField(columnName = "language_code")
	private String					languageCode;

	@SerializedName("RegionId")
	@DatabaseField(columnName = "region_id")
	private Integer					regionId;

	@SerializedName("Firstname")
	@DatabaseField(columnName = "firstname")
	private String					firstname;

	@SerializedName("Lastname")
	@DatabaseField(columnName = "lastname")
	private String					lastname;

	/**
	 * A Date is mutable, and getDob and setDob pass the same instance, so changing a returned Date
	 * changes this record.
	 */
	@SerializedName("Dob")
	@DatabaseField(columnName = "dob")
	private Date					dob;

	/**
	 * TesterId.endUserDetails is the back reference.
	 */
	@SerializedName("TesterIds")
	@ForeignCollectionField(eager = false, foreignFieldName = "endUserDetails")
	private Collection<TesterId>	testerIds;

	/**
	 * ORMLite needs this no-argument constructor to build rows from queries.
	 */
	public EndUserDetails()
	{
	}

	public String getId()
	{
		return this.id;
	}

	/**
	 * id is the primary key, so after a change ORMLite treats the record as a different row.
	 */
	public void setId(final String id)
	{
		this.id = id;
	}

	public String getLanguageCode()
	{
		return this.languageCode;
	}

	public void setLanguageCode(final String languageCode)
	{
		this.languageCode = languageCode;
	}

	public Integer getRegionId()
	{
		return this.regionId;
	}

	public void setRegionId(final Integer regionId)
	{
		this.regionId = regionId;
	}

	public String getFirstname()
	{
		return this.firstname;
	}

	public void setFirstname(final String firstname)
	{
		this.firstname = firstname;
	}

	public String getLastname()
	{
		return this.lastname;
	}

	public void setLastname(final String lastname)
	{
		this.lastname = lastname;
	}

	public Date getDob()
	{
		return this.dob;
	}

	public void setDob(final Date dob)
	{
		this.dob = dob;
	}

	public Collection<TesterId> getTesterIds()
	{
		return this.testerIds;
	}

	/**
	 * Gson or ORMLite fills the collection, or this setter does; nothing else sets it.
	 */
	public void setTesterIds(final Collection<TesterId> testerIds)
	{
		this.testerIds = testerIds;
	}

	@Override
	public String toString()
	{
		// Includes the names and date of birth, so any log of this string shows them; the tester
		// ids are left out.
		return "EndUserDetails [id=" + this.id + ", languageCode=" + this.languageCode + ", regionId=" + this.regionId + ", firstname=" + this.firstname
			+ ", lastname=" + this.lastname + ", dob=" + this.dob + "]";
	}
}
