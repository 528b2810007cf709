package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An alert of the server: type "company" (new company), "voucher" (new offer, referenceId is the
 * voucher id), "special offer" or "message". DatabaseManager queries the columns type, title,
 * read and company_id.
 */
@DatabaseTable(tableName = "alert_details")
public class AlertDetails implements Parcelable, InteractionDetail
{
	/**
	 * The server id is the primary key, so a re-downloaded alert replaces its row instead of
	 * adding one.
	 */
	@SerializedName("Id")
	@DatabaseField(columnName = "id", id = true)
	private Integer						id;

	@SerializedName("Revision")
	@DatabaseField(columnName = "revision")
	private Long						revision;

	@SerializedName("Type")
	@DatabaseField(columnName = "type")
	private String						type;

	@SerializedName("Title")
	@DatabaseField(columnName = "title")
	private String						title;

	@SerializedName("ContentHtml")
	@DatabaseField(columnName = "content_html")
	private String						contentHtml;

	@SerializedName("ReferenceId")
	@DatabaseField(columnName = "reference_id")
	private Integer						referenceId;

	@SerializedName("CompanyId")
	@DatabaseField(columnName = "company_id")
	private Integer						companyId;

	/**
	 * Local flag, never null: it starts false and is set when the user opens the alert. Transient
	 * keeps it out of JSON.
	 */
	@DatabaseField(columnName = "read")
	private transient Boolean			read	= false;

	/**
	 * Named companyDetails: CompanyDetails' alertDetails collection refers to this field name.
	 */
	@DatabaseField(columnName = "fk_company_details_id", foreign = true, foreignAutoCreate = false)
	private transient CompanyDetails	companyDetails;

	public AlertDetails()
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

	public String getType()
	{
		return this.type;
	}

	public String getTitle()
	{
		return this.title;
	}

	public String getContentHtml()
	{
		return this.contentHtml;
	}

	public Integer getReferenceId()
	{
		return this.referenceId;
	}

	public Integer getCompanyId()
	{
		return this.companyId;
	}

	public Boolean getRead()
	{
		return this.read;
	}

	public void setRead(final Boolean read)
	{
		this.read = read;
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

	/**
	 * The company is not written.
	 */
	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		out.writeValue(this.id);
		out.writeValue(this.revision);
		out.writeString(this.type);
		out.writeString(this.title);
		out.writeString(this.contentHtml);
		out.writeValue(this.referenceId);
		out.writeValue(this.companyId);
		out.writeValue(this.read);
	}

	public static final Parcelable.Creator<AlertDetails>	CREATOR	= new Parcelable.Creator<AlertDetails>()
	{
		@Override
		public AlertDetails createFromParcel(final Parcel in)
		{
			return new AlertDetails(in);
		}

		@Override
		public AlertDetails[] newArray(final int size)
		{
			return new AlertDetails[size];
		}
	};

	/**
	 * Reads in the order writeToParcel wrote. companyDetails stays null, because it is never
	 * written.
	 */
	private AlertDetails(final Parcel in)
	{
		this();

		// readValue(null) uses the default class loader, which is enough for boxed primitives.
		this.id = (Integer) in.readValue(null);
		this.revision = (Long) in.readValue(null);
		this.type = in.readString();
		this.title = in.readString();
		this.contentHtml = in.readString();
		this.referenceId = (Integer) in.readValue(null);
		this.companyId = (Integer) in.readValue(null);
		// Restores whatever was written, so a read flag parcelled as null comes back null.
		this.read = (Boolean) in.readValue(null);
	}
}
