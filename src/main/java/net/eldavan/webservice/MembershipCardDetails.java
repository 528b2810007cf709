/*
 * Holds one membership card from the web service: Gson fills it from JSON, ORMLite stores it in
 * membership_card_details, and Android passes it between components as a Parcelable. The server's
 * Id is the primary key, so rows are not numbered by the database. JSON carries only a CompanyId,
 * kept in a field with no column. The stored link to the company is a foreign companyDetails row
 * that Gson never touches. Hologram and form are foreign rows that ORMLite loads with the card. As
 * an InteractionDetail, a card gives its id and revision to an interaction through
 * Interaction.setDetail.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.daldeza.samy.util.HtmlUtil;

import java.util.Date;

@DatabaseTable(tableName = "membership_card_details")
public class MembershipCardDetails implements Parcelable, InteractionDetail
{
	/**
	 * id = true makes the server value the primary key as given, so it must be set before the card
	 * is saved.
	 */
	@SerializedName("Id")
	@DatabaseField(columnName = "_ID", id = true)
	private Integer					id;

	/**
	 * Transient, so Gson neither reads nor writes it; the column holds only the company's id, and
	 * with foreignAutoCreate off, saving a card does not insert the company row.
	 */
	@DatabaseField(columnName = "fk_company_details_id", foreign = true, foreignAutoCreate = false)
	private transient CompanyDetails	companyDetails;

	/**
	 * Set only from JSON: it has no column and is not parcelled, so a card loaded from the
	 * database or rebuilt from a Parcel has it null.
	 */
	@SerializedName("CompanyId")
	private Integer					companyId;

	@SerializedName("Name")
	@DatabaseField(columnName = "name")
	private String					name;

	@SerializedName("Subline")
	@DatabaseField(columnName = "subline")
	private String					subline;

	@SerializedName("RegistrationURL")
	@DatabaseField(columnName = "registration_url")
	private String					registrationUrl;

	@SerializedName("RegistrationTitle")
	@DatabaseField(columnName = "registration_title")
	private String					registrationTitle;

	@SerializedName("RegistrationText")
	@DatabaseField(columnName = "registration_text")
	private String					registrationText;

	@SerializedName("ValidFrom")
	@DatabaseField(columnName = "valid_from")
	private Date					validFrom;

	@SerializedName("ValidTo")
	@DatabaseField(columnName = "valid_to")
	private Date					validTo;

	@SerializedName("Revision")
	@DatabaseField(columnName = "revision")
	private Long					revision;

	@SerializedName("CardHtml")
	@DatabaseField(columnName = "card_html")
	private String					cardHtml;

	@SerializedName("RequiresRegistration")
	@DatabaseField(columnName = "requires_registration")
	private Boolean					requiresRegistration;

	/**
	 * foreignAutoRefresh loads the whole Hologram row when the card is read, while the column
	 * itself stores only its id.
	 */
	@SerializedName("Hologram")
	@DatabaseField(columnName = "fk_hologram_id", foreign = true, foreignAutoRefresh = true, index = true)
	private Hologram				hologram;

	@SerializedName("Form")
	@DatabaseField(columnName = "fk_form_id", foreign = true, foreignAutoRefresh = true, index = true)
	private Form					form;

	public MembershipCardDetails()
	{
	}

	@Override
	public Integer getId()
	{
		return this.id;
	}

	public void setId(final Integer id)
	{
		this.id = id;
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

	public String getRegistrationUrl()
	{
		return this.registrationUrl;
	}

	public void setRegistrationUrl(final String registrationUrl)
	{
		this.registrationUrl = registrationUrl;
	}

	public String getRegistrationTitle()
	{
		return this.registrationTitle;
	}

	public void setRegistrationTitle(final String registrationTitle)
	{
		this.registrationTitle = registrationTitle;
	}

	public String getRegistrationText()
	{
		return this.registrationText;
	}

	public void setRegistrationText(final String registrationText)
	{
		this.registrationText = registrationText;
	}

	public Date getValidFrom()
	{
		return this.validFrom;
	}

	public void setValidFrom(final Date validFrom)
	{
		this.validFrom = validFrom;
	}

	public Date getValidTo()
	{
		return this.validTo;
	}

	public void setValidTo(final Date validTo)
	{
		this.validTo = validTo;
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

	public String getCardHtml()
	{
		// Null stays null without calling the helper; any other value is passed through
		// HtmlUtil.ResponsiveHeaderbar on every call, so the raw stored HTML is reachable only
		// through the field.
		return this.cardHtml == null ? null : HtmlUtil.ResponsiveHeaderbar(this.cardHtml);
	}

	public void setCardHtml(final String cardHtml)
	{
		this.cardHtml = cardHtml;
	}

	public CompanyDetails getCompanyDetails()
	{
		return this.companyDetails;
	}

	public void setCompanyDetails(final CompanyDetails companyDetails)
	{
		this.companyDetails = companyDetails;
	}

	public Hologram getHologram()
	{
		return this.hologram;
	}

	public void setHologram(final Hologram hologram)
	{
		this.hologram = hologram;
	}

	public Form getForm()
	{
		return this.form;
	}

	public void setForm(final Form form)
	{
		this.form = form;
	}

	public Boolean getRequiresRegistration()
	{
		return this.requiresRegistration;
	}

	public void setRequiresRegistration(final Boolean requiresRegistration)
	{
		this.requiresRegistration = requiresRegistration;
	}

	@Override
	public int describeContents()
	{
		// Zero tells Android that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// The write order must match the read order in the Parcel constructor field for field.
		// validFrom, validTo, revision and id must be non-null here, since they are dereferenced
		// or unboxed. requiresRegistration and companyId are not written, so they come back null.
		out.writeString(this.subline);
		out.writeLong(this.validFrom.getTime());
		out.writeString(this.registrationTitle);
		out.writeString(this.registrationUrl);
		out.writeParcelable(this.hologram, flags);
		out.writeLong(this.revision);
		out.writeString(this.registrationText);
		out.writeString(this.cardHtml);
		out.writeInt(this.id);
		out.writeLong(this.validTo.getTime());
		// Parcelled even though Gson skips it, so the company travels with the card between
		// components.
		out.writeParcelable(this.companyDetails, flags);
		out.writeParcelable(this.form, flags);
		out.writeString(this.name);
	}

	public static final Parcelable.Creator<MembershipCardDetails>	CREATOR	= new Parcelable.Creator<MembershipCardDetails>()
																				{
																					@Override
																					public MembershipCardDetails createFromParcel(final Parcel in)
																					{
																						return new MembershipCardDetails(in);
																					}

																					@Override
																					public MembershipCardDetails[] newArray(final int size)
																					{
																						return new MembershipCardDetails[size];
																					}

																				};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; this() runs the no-argument
	 * constructor first.
	 */
	private MembershipCardDetails(final Parcel in)
	{
		this();

		this.subline = in.readString();
		// Dates are written as epoch milliseconds
		this.validFrom = new Date(in.readLong());
		this.registrationTitle = in.readString();
		this.registrationUrl = in.readString();
		// readParcelable needs a class loader that can find the Hologram class and its CREATOR.
		this.hologram = in.readParcelable(Hologram.class.getClassLoader());
		// readLong and readInt give primitives that are boxed into the Long and Integer fields, so
		// revision and id are never null after unparcelling.
		this.revision = in.readLong();
		this.registrationText = in.readString();
		this.cardHtml = in.readString();
		this.id = in.readInt();
		this.validTo = new Date(in.readLong());
		this.companyDetails = in.readParcelable(CompanyDetails.class.getClassLoader());
		this.form = in.readParcelable(Form.class.getClassLoader());
		this.name = in.readString();
	}

	@Override
	public String toString()
	{
		// A card from JSON has no company attached, only its companyId.
		return "MembershipCardDetails [id=" + this.id + ", companyId=" + (this.companyDetails != null ? this.companyDetails.getId() : this.companyId) + ", name=" + this.name + ", subline=" + this.subline
			+ ", registrationUrl=" + this.registrationUrl + ", registrationTitle=" + this.registrationTitle + ", registrationText=" + this.registrationText
			+ ", validFrom=" + this.validFrom + ", validTo=" + this.validTo + ", revision=" + this.revision + ", cardHtml=" + this.cardHtml
			+ ", requiresRegistration=" + this.requiresRegistration + ", hologram=" + this.hologram + ", form=" + this.form + "]";
	}

	public Integer getCompanyId()
	{
		return this.companyId;
	}

	public void setCompanyId(final Integer companyId)
	{
		this.companyId = companyId;
	}
}
