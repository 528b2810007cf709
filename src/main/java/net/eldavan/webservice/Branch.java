/*
 * Holds one branch of a company as Gson reads it from JSON and as ORMLite stores it in the branch
 * table. Each branch points to its CompanyDetails row, and each contact entry in its three lazy
 * collections points back to the branch through its branch field. Only the scalar fields go into a
 * Parcel, and writeToParcel must write them in the same order the private Parcel constructor reads
 * them.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * A branch of a company with its position and contact entries (answer of GetBranches).
 */
@DatabaseTable(tableName = "branch")
public class Branch implements Parcelable, InteractionDetail
{
	/**
	 * id = true makes the server id the primary key instead of a generated one, so a branch keeps
	 * the same key each time it is stored; getId serves InteractionDetail.
	 */
	@SerializedName("Id")
	@DatabaseField(columnName = "id", id = true)
	private Integer						id;

	/**
	 * Boxed Long, returned through InteractionDetail.getRevision; it stays null if the JSON leaves
	 * it out.
	 */
	@SerializedName("Revision")
	@DatabaseField(columnName = "revision")
	private Long						revision;

	@SerializedName("Name")
	@DatabaseField(columnName = "name")
	private String						name;

	/**
	 * May contain HTML.
	 */
	@SerializedName("Address")
	@DatabaseField(columnName = "address")
	private String						address;

	/**
	 * Boxed Doubles, so a missing coordinate is null rather than 0.0; writeValue carries that null
	 * through a Parcel.
	 */
	@SerializedName("Latitude")
	@DatabaseField(columnName = "latitude")
	private Double						latitude;

	@SerializedName("Longitude")
	@DatabaseField(columnName = "longitude")
	private Double						longitude;

	/**
	 * Distance to the user, recomputed on the device before the branches are listed.
	 */
	@SerializedName("Distance")
	@DatabaseField(columnName = "distance")
	private Double						distance;

	/**
	 * Named companyDetails: CompanyDetails' branches collection refers to this field name.
	 */
	@DatabaseField(columnName = "fk_company_details_id", foreign = true, foreignAutoCreate = false)
	private transient CompanyDetails	companyDetails;

	/**
	 * eager = false makes ORMLite load the entries only when the collection is used;
	 * foreignFieldName must match the branch field each entry declares. The field has no
	 * initializer, so it is null until Gson, ORMLite or a setter fills it.
	 */
	@SerializedName("PhoneNumbers")
	@ForeignCollectionField(eager = false, foreignFieldName = "branch")
	private Collection<PhoneNumber>		phoneNumbers;

	@SerializedName("EmailAddresses")
	@ForeignCollectionField(eager = false, foreignFieldName = "branch")
	private Collection<EmailAddress>	emailAddresses;

	@SerializedName("Websites")
	@ForeignCollectionField(eager = false, foreignFieldName = "branch")
	private Collection<Website>			websites;

	public Branch()
	{
	}

	@Override
	public Integer getId()
	{
		return this.id;
	}

	@Override
	public Long getRevision()
	{
		return this.revision;
	}

	public String getName()
	{
		return this.name;
	}

	public String getAddress()
	{
		return this.address;
	}

	public Double getLatitude()
	{
		return this.latitude;
	}

	public Double getLongitude()
	{
		return this.longitude;
	}

	public Double getDistance()
	{
		return this.distance;
	}

	/**
	 * The only scalar with a setter, so the device can overwrite the value the server sent.
	 */
	public void setDistance(final Double distance)
	{
		this.distance = distance;
	}

	public CompanyDetails getCompanyDetails()
	{
		return this.companyDetails;
	}

	public void setCompanyDetails(final CompanyDetails companyDetails)
	{
		this.companyDetails = companyDetails;
	}

	public Collection<PhoneNumber> getPhoneNumbers()
	{
		return this.phoneNumbers;
	}

	public void setPhoneNumbers(final Collection<PhoneNumber> phoneNumbers)
	{
		this.phoneNumbers = phoneNumbers;
	}

	public Collection<EmailAddress> getEmailAddresses()
	{
		return this.emailAddresses;
	}

	public void setEmailAddresses(final Collection<EmailAddress> emailAddresses)
	{
		this.emailAddresses = emailAddresses;
	}

	public Collection<Website> getWebsites()
	{
		return this.websites;
	}

	public void setWebsites(final Collection<Website> websites)
	{
		this.websites = websites;
	}

	/**
	 * Leaves out the address, the distance, the company and the contact lists.
	 */
	@Override
	public String toString()
	{
		return "Branch [id=" + this.id + ", revision=" + this.revision + ", name=" + this.name + ", latitude=" + this.latitude + ", longitude=" + this.longitude + "]";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The company and the contact lists are not written.
	 */
	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// writeValue keeps a null Integer, Long or Double apart from a number, and writeString
		// keeps a null String; the seven values must match the reads in the Parcel constructor one
		// for one.
		out.writeValue(this.id);
		out.writeValue(this.revision);
		out.writeString(this.name);
		out.writeString(this.address);
		out.writeValue(this.latitude);
		out.writeValue(this.longitude);
		out.writeValue(this.distance);
	}

	public static final Parcelable.Creator<Branch>	CREATOR	= new Parcelable.Creator<Branch>()
	{
		@Override
		public Branch createFromParcel(final Parcel in)
		{
			return new Branch(in);
		}

		@Override
		public Branch[] newArray(final int size)
		{
			return new Branch[size];
		}
	};

	/**
	 * Reads the values in the order writeToParcel wrote them, so the company and the three contact
	 * lists are null in a copy made from a Parcel.
	 */
	private Branch(final Parcel in)
	{
		this();

		this.id = (Integer) in.readValue(null);
		this.revision = (Long) in.readValue(null);
		this.name = in.readString();
		this.address = in.readString();
		this.latitude = (Double) in.readValue(null);
		this.longitude = (Double) in.readValue(null);
		this.distance = (Double) in.readValue(null);
	}
}
