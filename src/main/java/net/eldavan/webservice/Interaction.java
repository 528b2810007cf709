/*
 * Describes one user event as a row of the interaction_queue table and as a JSON object: an event
 * type, an optional detail id and revision, a timestamp, free text, a voucher flag and a location.
 * ORMLite maps the @DatabaseField columns and Gson uses the @SerializedName keys. The two
 * transient fields, the generated row id and the processing flag, are kept in the database but
 * left out of JSON. setDetail copies detailId and detailRevision from any InteractionDetail. The
 * location is a separate InteractionLocation row that ORMLite loads along with the interaction.
 */
package net.eldavan.webservice;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "interaction_queue")
public class Interaction
{
	/**
	 * Each constant holds the same text as its name, so a type read back from the database or from
	 * JSON matches these with equals.
	 */
	public static final String	Start_App						= "Start_App";

	public static final String	OptIn							= "OptIn";
	public static final String	Register						= "Register";

	public static final String	Custom_Tab_Opened				= "Custom_Tab_Opened";
	public static final String	Aroundme_Opened					= "Aroundme_Opened";
	public static final String	News_Opened						= "News_Opened";
	public static final String	Favourite_Company				= "Favourite_Company";

	public static final String	VoucherCategories				= "VoucherCategories";
	public static final String	Favourite_Voucher				= "Favourite_Voucher";
	public static final String	Voucher_Impression				= "Voucher_Impression";
	public static final String	Voucher_Redemption				= "Voucher_Redemption";

	public static final String	Loyalty_Card_Opened				= "Loyalty_Card_Opened";
	public static final String	Loyalty_Card_Registration_Started	= "Loyalty_Card_Registration_Started";
	public static final String	Loyalty_Card_Registration_Complete	= "Loyalty_Card_Registration_Complete";

	public static final String	Message_Read						= "Message_Read";
	public static final String	Contact_Opened					= "Contact_Opened";

	public static final String	Alert_Read						= "Alert_Read";
	public static final String	Alert_Deleted					= "Alert_Deleted";

	public static final String	Synchronise						= "Synchronise";
	public static final String	OptOut							= "OptOut";
	public static final String	Close_App						= "Close_App";

	/**
	 * The processing field's annotation uses this same constant, so a query built on it always
	 * names the column that field is stored in.
	 */
	public static final String	COLUMN_PROCESSING				= "processing";

	/**
	 * The database assigns the value on insert, and it is 0 until then; transient keeps it out of
	 * Gson's JSON, so the server never sees local row numbers.
	 */
	@DatabaseField(generatedId = true, columnName = "_ID")
	private transient int				id;

	@SerializedName("Type")
	@DatabaseField(columnName = "type")
	public String					type;

	@SerializedName("DetailId")
	@DatabaseField(columnName = "detail_id")
	public Integer					detailId;

	@SerializedName("DetailRevision")
	@DatabaseField(columnName = "detail_revision")
	public Long						detailRevision;

	/**
	 * Starts at the moment the object is built, including the no-argument construction used before
	 * Gson fills fields, and is only replaced when JSON carries a Date or setDate is called.
	 */
	@SerializedName("Date")
	@DatabaseField(columnName = "date")
	public Date						date			= new Date();

	@SerializedName("AdditionalDetails")
	@DatabaseField(columnName = "additional_details")
	public String					additionalDetails;

	@SerializedName("VoucherFirstUse")
	@DatabaseField(columnName = "voucher_used_again")
	public Boolean					voucherFirstUse;

	/**
	 * Only the location row's id is stored in this column; foreignAutoRefresh makes ORMLite load
	 * the full InteractionLocation whenever an interaction is read, and the index speeds joins on
	 * it.
	 */
	@SerializedName("Location")
	@DatabaseField(columnName = "fk_interaction_location_id", foreign = true, foreignAutoRefresh = true, index = true)
	public InteractionLocation		location;

	/**
	 * Stored in the database but transient, so it never goes into JSON; new objects start at
	 * false, not null.
	 */
	@DatabaseField(columnName = COLUMN_PROCESSING)
	public transient Boolean		processing			= false;

	public Interaction()
	{
	}

	public Interaction(final String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return this.type;
	}

	public void setType(final String type)
	{
		this.type = type;
	}

	public Integer getDetailId()
	{
		return this.detailId;
	}

	public void setDetailId(final Integer detailId)
	{
		this.detailId = detailId;
	}

	/**
	 * Copies both values from the given detail in one step, for example a card with id 7 and
	 * revision 3 gives detailId 7 and detailRevision 3; the argument must not be null, since it is
	 * dereferenced.
	 */
	public void setDetail(final InteractionDetail interactionDetail)
	{
		this.detailId = interactionDetail.getId();
		this.detailRevision = interactionDetail.getRevision();
	}

	public Long getDetailRevision()
	{
		return this.detailRevision;
	}

	public void setDetailRevision(final Long detailRevision)
	{
		this.detailRevision = detailRevision;
	}

	public Date getDate()
	{
		return this.date;
	}

	public void setDate(final Date date)
	{
		this.date = date;
	}

	public String getAdditionalDetails()
	{
		return this.additionalDetails;
	}

	public void setAdditionalDetails(final String additionalDetails)
	{
		this.additionalDetails = additionalDetails;
	}

	public Boolean isVoucherUsedAgain()
	{
		return this.voucherFirstUse;
	}

	public void setVoucherFirstUse(final Boolean voucherFirstUse)
	{
		this.voucherFirstUse = voucherFirstUse;
	}

	public InteractionLocation getInteractionLocation()
	{
		return this.location;
	}

	public void setInteractionLocation(final InteractionLocation interactionLocation)
	{
		this.location = interactionLocation;
	}

	/**
	 * Replaces any earlier location with a new InteractionLocation built from the Android fix and
	 * the time it was taken.
	 */
	public void setInteractionLocation(final android.location.Location location, final Date locationTimestamp)
	{
		this.location = new InteractionLocation(location, locationTimestamp);
	}

	/**
	 * Reads the same field as getInteractionLocation, and setLocation writes the same field as the
	 * one-argument setInteractionLocation.
	 */
	public InteractionLocation getLocation()
	{
		return this.location;
	}

	public void setLocation(final InteractionLocation location)
	{
		this.location = location;
	}

	public Boolean getProcessing()
	{
		return this.processing;
	}

	public void setProcessing(final Boolean processing)
	{
		this.processing = processing;
	}

	/**
	 * Returns the same field as isVoucherUsedAgain; it stays null unless JSON or a setter supplied
	 * it.
	 */
	public Boolean getVoucherFirstUse()
	{
		return this.voucherFirstUse;
	}

	@Override
	public String toString()
	{
		// Includes id and processing, which JSON leaves out, so this text shows the full database
		// state of the row.
		return "Interaction [id=" + this.id + ", type=" + this.type + ", detailId=" + this.detailId + ", detailRevision=" + this.detailRevision + ", date=" + this.date
			+ ", additionalDetails=" + this.additionalDetails + ", voucherUsedAgain=" + this.voucherFirstUse + ", location=" + this.location + ", processing="
			+ this.processing + "]";
	}
}
