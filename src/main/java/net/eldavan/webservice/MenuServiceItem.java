/*
 * Holds one extra menu entry of a company, read from JSON by Gson and stored by ORMLite under its
 * server id. The entry links to its CompanyDetails row, and the server id and revision serve
 * InteractionDetail. Every field except the company link crosses a Parcel, in the same order in
 * both directions.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An extra menu entry of a company's services list; type "web" opens the url in a web view.
 */
@DatabaseTable(tableName = "menu_service_item")
public class MenuServiceItem implements Parcelable, InteractionDetail
{
	/**
	 * The server id keeps a re-downloaded item on its row instead of adding another.
	 */
	@SerializedName("Id")
	@DatabaseField(columnName = "id", id = true)
	private Integer						id;

	/**
	 * Boxed Long, returned through InteractionDetail.getRevision; null when the JSON leaves it
	 * out.
	 */
	@SerializedName("Revision")
	@DatabaseField(columnName = "revision")
	private Long						revision;

	@SerializedName("Title")
	@DatabaseField(columnName = "title")
	private String						title;

	@SerializedName("Subline")
	@DatabaseField(columnName = "subline")
	private String						subline;

	@SerializedName("Type")
	@DatabaseField(columnName = "type")
	private String						type;

	/**
	 * The address that a "web" entry opens.
	 */
	@SerializedName("Url")
	@DatabaseField(columnName = "url")
	private String						url;

	/**
	 * Named companyDetails: CompanyDetails' menuServiceItems collection refers to this field name.
	 */
	@DatabaseField(columnName = "fk_company_details_id", foreign = true, foreignAutoCreate = false)
	private transient CompanyDetails	companyDetails;

	public MenuServiceItem()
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

	public String getTitle()
	{
		return this.title;
	}

	public String getSubline()
	{
		return this.subline;
	}

	public String getType()
	{
		return this.type;
	}

	public String getUrl()
	{
		return this.url;
	}

	/**
	 * There is no getter; the link is set so that ORMLite fills fk_company_details_id when the
	 * item is stored, which places it in CompanyDetails' menuServiceItems.
	 */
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
		// writeValue keeps a null id or revision apart from a number; the six values must match
		// the reads in the Parcel constructor one for one.
		out.writeValue(this.id);
		out.writeValue(this.revision);
		out.writeString(this.title);
		out.writeString(this.subline);
		out.writeString(this.type);
		out.writeString(this.url);
	}

	public static final Parcelable.Creator<MenuServiceItem>	CREATOR	= new Parcelable.Creator<MenuServiceItem>()
	{
		@Override
		public MenuServiceItem createFromParcel(final Parcel in)
		{
			return new MenuServiceItem(in);
		}

		@Override
		public MenuServiceItem[] newArray(final int size)
		{
			return new MenuServiceItem[size];
		}
	};

	/**
	 * Reads the six values in write order; companyDetails stays null in the copy.
	 */
	private MenuServiceItem(final Parcel in)
	{
		this();

		this.id = (Integer) in.readValue(null);
		this.revision = (Long) in.readValue(null);
		this.title = in.readString();
		this.subline = in.readString();
		this.type = in.readString();
		this.url = in.readString();
	}
}
