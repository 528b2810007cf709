package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The card of a company (JSON "CompanyCard"). The app reads none of its content; the row only
 * links it to the company.
 */
@DatabaseTable(tableName = "company_card")
public class CompanyCard implements Parcelable
{
	/**
	 * Transient, so Gson never sets it; it stays 0 until the row is saved.
	 */
	@DatabaseField(generatedId = true)
	private transient int	id;

	public CompanyCard()
	{
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Only the local row id travels, since the card has no other state.
	 */
	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		out.writeInt(this.id);
	}

	public static final Parcelable.Creator<CompanyCard>	CREATOR	= new Parcelable.Creator<CompanyCard>()
	{
		@Override
		public CompanyCard createFromParcel(final Parcel in)
		{
			return new CompanyCard(in);
		}

		@Override
		public CompanyCard[] newArray(final int size)
		{
			return new CompanyCard[size];
		}
	};

	private CompanyCard(final Parcel in)
	{
		this();

		this.id = in.readInt();
	}
}
