/*
 * Represents one offer: Gson reads it from the server, ORMLite stores it in the table
 * voucherdetails, and it passes between screens as a Parcelable. Server fields carry
 * SerializedName keys. The local state and the company link are transient, so JSON never sets
 * them, yet ORMLite stores them and the local flags go into the parcel. COMPARATOR_DATE_ASC orders
 * lists by end date. isVoucherExpired compares the end with the current time and does not depend
 * on the stored expired flag.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * An offer of a company (answer of GetVoucherDetails). Besides the server's fields it keeps three
 * local ones, mySamy, expired and currentlyUsing, which a refresh from the server does not touch
 * (DatabaseManager.mergeSerializedVoucherWithDatabaseVoucher).
 */
@DatabaseTable(tableName = "voucherdetails")
public class VoucherDetails implements Parcelable, InteractionDetail
{
	/**
	 * Ascending by end date; vouchers without an end date come last.
	 */
	public static final Comparator<VoucherDetails>	COMPARATOR_DATE_ASC	= new Comparator<VoucherDetails>()
	{
		// Example: if voucher has an end and voucherTwo has none, the result is -1, so voucher
		// sorts first. Two vouchers without an end compare as 0, and a stable sort such as
		// Collections.sort keeps them in their order.
		@Override
		public int compare(final VoucherDetails voucher, final VoucherDetails voucherTwo)
		{
			// The null checks have to come before compareTo, which would throw
			// NullPointerException on a null end.
			if (voucher.getEnd() == null)
			{
				return voucherTwo.getEnd() == null ? 0 : 1;
			}
			if (voucherTwo.getEnd() == null)
			{
				return -1;
			}
			// Negative, zero or positive as the first end lies before, at or after the second.
			return voucher.getEnd().compareTo(voucherTwo.getEnd());
		}
	};

	/**
	 * The server's id is the primary key (id = true), so rows are keyed by it and not numbered
	 * locally.
	 */
	@SerializedName("Id")
	@DatabaseField(columnName = "id", id = true)
	private Integer						id;

	/**
	 * Boxed, so a reply without Revision leaves it null, not 0.
	 */
	@SerializedName("Revision")
	@DatabaseField(columnName = "revision")
	private Long						revision;

	/**
	 * The raw id from JSON. The linked CompanyDetails row is separate and comes only from
	 * setCompanyDetails or from the database.
	 */
	@SerializedName("CompanyId")
	@DatabaseField(columnName = "company_id")
	private Integer						companyId;

	/**
	 * Named companyDetails: CompanyDetails' vouchers collection refers to this field name. Auto
	 * refresh, because vouchers read from the database are shown with their company's title, logo
	 * and registration.
	 */
	@DatabaseField(columnName = "fk_company_details_id", foreign = true, foreignAutoRefresh = true, foreignAutoCreate = false, index = true)
	private transient CompanyDetails	companyDetails;

	@SerializedName("Name")
	@DatabaseField(columnName = "name")
	private String						name;

	@SerializedName("Subline")
	@DatabaseField(columnName = "subline")
	private String						subline;

	@SerializedName("Description")
	@DatabaseField(columnName = "description")
	private String						description;

	@SerializedName("Type")
	@DatabaseField(columnName = "type")
	private String						type;

	@SerializedName("Url")
	@DatabaseField(columnName = "url")
	private String						url;

	/**
	 * A missing Start or End leaves the field null. A null end counts as never ending, both in
	 * isVoucherExpired and in COMPARATOR_DATE_ASC.
	 */
	@SerializedName("Start")
	@DatabaseField(columnName = "start")
	private Date						start;

	@SerializedName("End")
	@DatabaseField(columnName = "end")
	private Date						end;

	/**
	 * Milliseconds one use lasts; -1 (also when absent) means the offer is not timed.
	 */
	@SerializedName("TimeLimit")
	@DatabaseField(columnName = "time_limit")
	private int							timeLimit	= -1;

	/**
	 * Locked offers open only after the user registered with the company.
	 */
	@SerializedName("Locked")
	@DatabaseField(columnName = "locked")
	private boolean						locked;

	@SerializedName("NeedsLocation")
	@DatabaseField(columnName = "needs_location")
	private boolean						needsLocation;

	@SerializedName("Share")
	@DatabaseField(columnName = "share")
	private boolean						share;

	@SerializedName("VoucherCode")
	@DatabaseField(columnName = "voucher_code")
	private String						voucherCode;

	@SerializedName("VoucherHtml")
	@DatabaseField(columnName = "voucher_html")
	private String						voucherHtml;

	@SerializedName("VoucherScanHtml")
	@DatabaseField(columnName = "voucher_scan_html")
	private String						voucherScanHtml;

	/**
	 * The server's "in My Samy" flag; only a new voucher takes it over into mySamy.
	 */
	@SerializedName("MySamy")
	@DatabaseField(columnName = "server_my_samy")
	private boolean						serverMySamy;

	/**
	 * Parsed from JSON but not persisted, like CompanyDetails.categoryIds.
	 */
	@SerializedName("Categories")
	private List<Integer>				categoryIds;

	/**
	 * Local flags, stored but kept out of JSON by transient: saved to My Samy by the user, used up
	 * (timed offer), and when the timed offer was last opened.
	 */
	@DatabaseField(columnName = "my_samy")
	private transient boolean			mySamy;

	/**
	 * A stored flag, set only through its setter, the parcel or the database. It can differ from
	 * isVoucherExpired, which is computed from end.
	 */
	@DatabaseField(columnName = "expired")
	private transient boolean			expired;

	@DatabaseField(columnName = "currently_using")
	private transient Date				currentlyUsing;

	/**
	 * Because a no-arg constructor exists, Gson runs the field initializers, so timeLimit starts
	 * at -1 before any TimeLimit value is read.
	 */
	public VoucherDetails()
	{
	}

	/**
	 * True once the end date is reached.
	 */
	public boolean isVoucherExpired()
	{
		// before() is negated, so the result is already true at the exact millisecond of end. With
		// a null end it is always false.
		return this.end != null && !new Date().before(this.end);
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

	public void setRevision(final Long revision)
	{
		this.revision = revision;
	}

	public Integer getCompanyId()
	{
		return this.companyId;
	}

	public CompanyDetails getCompanyDetails()
	{
		return this.companyDetails;
	}

	public void setCompanyDetails(final CompanyDetails companyDetails)
	{
		this.companyDetails = companyDetails;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	public String getSubline()
	{
		return this.subline;
	}

	public void setSubline(final String subline)
	{
		this.subline = subline;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(final String description)
	{
		this.description = description;
	}

	public String getType()
	{
		return this.type;
	}

	public void setType(final String type)
	{
		this.type = type;
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(final String url)
	{
		this.url = url;
	}

	public Date getStart()
	{
		return this.start;
	}

	public void setStart(final Date start)
	{
		this.start = start;
	}

	public Date getEnd()
	{
		return this.end;
	}

	public void setEnd(final Date end)
	{
		this.end = end;
	}

	public int getTimeLimit()
	{
		return this.timeLimit;
	}

	public void setTimeLimit(final int timeLimit)
	{
		this.timeLimit = timeLimit;
	}

	public boolean isLocked()
	{
		return this.locked;
	}

	public void setLocked(final boolean locked)
	{
		this.locked = locked;
	}

	public boolean isNeedsLocation()
	{
		return this.needsLocation;
	}

	public void setNeedsLocation(final boolean needsLocation)
	{
		this.needsLocation = needsLocation;
	}

	public boolean isShare()
	{
		return this.share;
	}

	public void setShare(final boolean share)
	{
		this.share = share;
	}

	public String getVoucherCode()
	{
		return this.voucherCode;
	}

	public void setVoucherCode(final String voucherCode)
	{
		this.voucherCode = voucherCode;
	}

	public String getVoucherHtml()
	{
		return this.voucherHtml;
	}

	public void setVoucherHtml(final String voucherHtml)
	{
		this.voucherHtml = voucherHtml;
	}

	public String getVoucherScanHtml()
	{
		return this.voucherScanHtml;
	}

	public void setVoucherScanHtml(final String voucherScanHtml)
	{
		this.voucherScanHtml = voucherScanHtml;
	}

	public boolean isServerMySamy()
	{
		return this.serverMySamy;
	}

	public List<Integer> getCategoryIds()
	{
		return this.categoryIds;
	}

	public void setCategoryIds(final List<Integer> categoryIds)
	{
		this.categoryIds = categoryIds;
	}

	public boolean isMySamy()
	{
		return this.mySamy;
	}

	public void setMySamy(final boolean mySamy)
	{
		this.mySamy = mySamy;
	}

	public boolean isExpired()
	{
		return this.expired;
	}

	public void setExpired(final boolean expired)
	{
		this.expired = expired;
	}

	public Date getCurrentlyUsing()
	{
		return this.currentlyUsing;
	}

	public void setCurrentlyUsing(final Date currentlyUsing)
	{
		this.currentlyUsing = currentlyUsing;
	}

	@Override
	public String toString()
	{
		// Lists only identity, company id, end and the local flags; the texts and HTML are left
		// out.
		return "VoucherDetails [id=" + this.id + ", revision=" + this.revision + ", companyId=" + this.companyId + ", name=" + this.name + ", end=" + this.end
			+ ", mySamy=" + this.mySamy + ", expired=" + this.expired + "]";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The company and the category ids are not written. The order must match the Parcel
	 * constructor.
	 */
	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// writeValue is used for the boxed fields and the Dates because it writes a type tag and
		// so can carry null, which writeInt or writeLong could not. readValue(null) in the
		// constructor restores the same types.
		out.writeValue(this.id);
		out.writeValue(this.revision);
		out.writeValue(this.companyId);
		out.writeString(this.name);
		out.writeString(this.subline);
		out.writeString(this.description);
		out.writeString(this.type);
		out.writeString(this.url);
		out.writeValue(this.start);
		out.writeValue(this.end);
		// A primitive, so it is written directly; -1 stays -1.
		out.writeInt(this.timeLimit);
		// The six flags travel as one boolean array, and the constructor unpacks it by index 0 to
		// 5. A new flag has to be added at the same position in both places.
		out.writeBooleanArray(new boolean[] { this.locked, this.needsLocation, this.share, this.serverMySamy, this.mySamy, this.expired });
		out.writeString(this.voucherCode);
		out.writeString(this.voucherHtml);
		out.writeString(this.voucherScanHtml);
		out.writeValue(this.currentlyUsing);
	}

	public static final Parcelable.Creator<VoucherDetails>	CREATOR	= new Parcelable.Creator<VoucherDetails>()
	{
		@Override
		public VoucherDetails createFromParcel(final Parcel in)
		{
			return new VoucherDetails(in);
		}

		@Override
		public VoucherDetails[] newArray(final int size)
		{
			return new VoucherDetails[size];
		}
	};

	private VoucherDetails(final Parcel in)
	{
		// this() also sets timeLimit to -1, but readInt below overwrites it.
		this();

		// readValue returns Object. The casts hold only while this order matches writeToParcel;
		// reading a value out of order would throw ClassCastException.
		this.id = (Integer) in.readValue(null);
		this.revision = (Long) in.readValue(null);
		this.companyId = (Integer) in.readValue(null);
		this.name = in.readString();
		this.subline = in.readString();
		this.description = in.readString();
		this.type = in.readString();
		this.url = in.readString();
		this.start = (Date) in.readValue(null);
		this.end = (Date) in.readValue(null);
		this.timeLimit = in.readInt();
		// The array written above has length 6, so indexes 0 to 5 are present. companyDetails and
		// categoryIds stay null after unparceling.
		final boolean[] flags = in.createBooleanArray();
		this.locked = flags[0];
		this.needsLocation = flags[1];
		this.share = flags[2];
		this.serverMySamy = flags[3];
		this.mySamy = flags[4];
		this.expired = flags[5];
		this.voucherCode = in.readString();
		this.voucherHtml = in.readString();
		this.voucherScanHtml = in.readString();
		// Read last because it was written last; null comes back as null.
		this.currentlyUsing = (Date) in.readValue(null);
	}
}
