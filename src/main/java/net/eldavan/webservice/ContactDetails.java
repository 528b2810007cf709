/*
 * Holds the contact block of a company (contact text, opening hours, extra information, a hotline
 * and three lists of entries), mapped by Gson and stored by ORMLite. fromBranch builds an unsaved
 * instance over a branch's address and contact lists. Only the id and the three texts cross a
 * Parcel; the hotline and the lists do not.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Contact details of a company (JSON "ContactDetails"), or of one branch through fromBranch.
 */
@DatabaseTable(tableName = "contact_details")
public class ContactDetails implements Parcelable
{
	/**
	 * Transient keeps the local key out of JSON; it is 0 until ORMLite stores the row.
	 */
	@DatabaseField(generatedId = true)
	private transient int				id;

	@SerializedName("Contact")
	@DatabaseField(columnName = "contact")
	private String						contact;

	@SerializedName("OpeningHours")
	@DatabaseField(columnName = "opening_hours")
	private String						openingHours;

	@SerializedName("AdditionalInformation")
	@DatabaseField(columnName = "additional_information")
	private String						additionalInformation;

	/**
	 * foreignAutoRefresh = true makes ORMLite load the hotline's columns whenever this row is
	 * queried, not just its id; index = true indexes the fk_hotline_id column.
	 */
	@SerializedName("Hotline")
	@DatabaseField(columnName = "fk_hotline_id", foreign = true, foreignAutoRefresh = true, index = true)
	private Hotline						hotline;

	/**
	 * The three lists start empty, so they stay non-null when the JSON leaves one out:
	 * DatabaseManager.updateContactDetails copies them unguarded.
	 */
	@SerializedName("PhoneNumbers")
	@ForeignCollectionField(eager = false, foreignFieldName = "contactDetails")
	private Collection<PhoneNumber>		phoneNumbers	= new ArrayList<PhoneNumber>();

	@SerializedName("EmailAddresses")
	@ForeignCollectionField(eager = false, foreignFieldName = "contactDetails")
	private Collection<EmailAddress>	emailAddresses	= new ArrayList<EmailAddress>();

	@SerializedName("Websites")
	@ForeignCollectionField(eager = false, foreignFieldName = "contactDetails")
	private Collection<Website>			websites		= new ArrayList<Website>();

	public ContactDetails()
	{
	}

	/**
	 * Unsaved contact details showing a branch: its address and its phone numbers, e-mail
	 * addresses and websites.
	 */
	public static ContactDetails fromBranch(final Branch branch)
	{
		// The new instance is never stored, so its id stays 0, and its opening hours, additional
		// information and hotline stay null.
		final ContactDetails contactDetails = new ContactDetails();
		// The branch address, which may hold HTML, becomes the contact text.
		contactDetails.contact = branch.getAddress();
		// The branch's collections are assigned, not copied, so they replace the empty default
		// lists; if the branch's lists are null, these getters return null.
		contactDetails.phoneNumbers = branch.getPhoneNumbers();
		contactDetails.emailAddresses = branch.getEmailAddresses();
		contactDetails.websites = branch.getWebsites();
		return contactDetails;
	}

	public String getContact()
	{
		return this.contact;
	}

	public String getOpeningHours()
	{
		return this.openingHours;
	}

	public String getAdditionalInformation()
	{
		return this.additionalInformation;
	}

	public Hotline getHotline()
	{
		return this.hotline;
	}

	public void setHotline(final Hotline hotline)
	{
		this.hotline = hotline;
	}

	public Collection<PhoneNumber> getPhoneNumbers()
	{
		return this.phoneNumbers;
	}

	public Collection<EmailAddress> getEmailAddresses()
	{
		return this.emailAddresses;
	}

	public Collection<Website> getWebsites()
	{
		return this.websites;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Only the texts travel; the hotline and the lists are not written.
	 */
	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// The four values must match the reads in the Parcel constructor in order.
		out.writeInt(this.id);
		out.writeString(this.contact);
		out.writeString(this.openingHours);
		out.writeString(this.additionalInformation);
	}

	public static final Parcelable.Creator<ContactDetails>	CREATOR	= new Parcelable.Creator<ContactDetails>()
	{
		@Override
		public ContactDetails createFromParcel(final Parcel in)
		{
			return new ContactDetails(in);
		}

		@Override
		public ContactDetails[] newArray(final int size)
		{
			return new ContactDetails[size];
		}
	};

	/**
	 * this() also runs the field initializers, so an unparcelled copy has three empty lists and a
	 * null hotline.
	 */
	private ContactDetails(final Parcel in)
	{
		this();

		this.id = in.readInt();
		this.contact = in.readString();
		this.openingHours = in.readString();
		this.additionalInformation = in.readString();
	}
}
