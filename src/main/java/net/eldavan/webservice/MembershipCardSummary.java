/*
 * Records the revision the server lists for one membership card, under the card's server id, in
 * membership_card_summary. Gson fills id and revision. ORMLite also stores a foreign link to the
 * owning company, and the Parcelable methods carry revision, id and company in a fixed order.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "membership_card_summary")
public class MembershipCardSummary implements Parcelable, Serializable
{
	private static final long				serialVersionUID	= 1L;

	/**
	 * The JSON Id is stored as the primary key unchanged; the database does not generate it.
	 */
	@SerializedName("Id")
	@DatabaseField(id = true, generatedId = false)
	private Integer					id;

	/**
	 * transient drops the company from both Gson's JSON and Java serialization, so a deserialized
	 * summary has it null; it is still parcelled.
	 */
	@DatabaseField(columnName = "fk_company_details_id", foreign = true, foreignAutoCreate = false)
	private transient CompanyDetails	companyDetails;

	@SerializedName("Revision")
	@DatabaseField(columnName = "revision")
	private Integer					revision;

	public MembershipCardSummary()
	{
	}

	public Integer getId()
	{
		return this.id;
	}

	public void setId(final Integer id)
	{
		this.id = id;
	}

	public Integer getRevision()
	{
		return this.revision;
	}

	public void setRevision(final Integer revision)
	{
		this.revision = revision;
	}

	public CompanyDetails getCompanyDetails()
	{
		return this.companyDetails;
	}

	public void setCompanyDetails(final CompanyDetails companyDetails)
	{
		this.companyDetails = companyDetails;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// Written as revision, id, company, the order the Parcel constructor reads them in;
		// revision and id are unboxed, so both must be non-null.
		out.writeInt(this.revision);
		out.writeInt(this.id);
		out.writeParcelable(this.companyDetails, flags);
	}

	public static final Parcelable.Creator<MembershipCardSummary>	CREATOR	= new Parcelable.Creator<MembershipCardSummary>()
																					{
																						@Override
																						public MembershipCardSummary createFromParcel(final Parcel in)
																						{
																							return new MembershipCardSummary(in);
																						}

																						@Override
																						public MembershipCardSummary[] newArray(final int size)
																						{
																							return new MembershipCardSummary[size];
																						}

																					};

	private MembershipCardSummary(final Parcel in)
	{
		this();

		this.revision = in.readInt();
		this.id = in.readInt();
		this.companyDetails = in.readParcelable(CompanyDetails.class.getClassLoader());
	}
}
