/*
 * Keeps one named yes/no setting of a company, which Gson reads from Variable and Value and
 * ORMLite stores in the table setting with a link column to its CompanyDetails row. The link comes
 * only from setCompanyDetails: it is transient, so JSON never fills it, and it is not written to
 * the parcel. Only the id, variable and value make the parcel round trip.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A yes/no setting the user has with a company, such as "want_messages" or "want_vouchers".
 */
@DatabaseTable(tableName = "setting")
public class Setting implements Parcelable
{
	@DatabaseField(generatedId = true)
	private transient int				id;

	@SerializedName("Variable")
	@DatabaseField(columnName = "variable")
	private String						variable;

	@SerializedName("Value")
	@DatabaseField(columnName = "value")
	private boolean						value;

	/**
	 * Named companyDetails: CompanyDetails' settings collection refers to this field name.
	 */
	@DatabaseField(columnName = "fk_company_details_id", foreign = true, foreignAutoCreate = false)
	private transient CompanyDetails	companyDetails;

	public Setting()
	{
	}

	public String getVariable()
	{
		return this.variable;
	}

	public boolean getValue()
	{
		return this.value;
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
		out.writeInt(this.id);
		out.writeString(this.variable);
		// The flag goes into the parcel as one byte, 1 for true and 0 for false. The constructor
		// reads it back with == 1, so any other byte would turn into false.
		out.writeByte((byte) (this.value ? 1 : 0));
	}

	public static final Parcelable.Creator<Setting>	CREATOR	= new Parcelable.Creator<Setting>()
	{
		@Override
		public Setting createFromParcel(final Parcel in)
		{
			return new Setting(in);
		}

		@Override
		public Setting[] newArray(final int size)
		{
			return new Setting[size];
		}
	};

	private Setting(final Parcel in)
	{
		this();

		// Reads in the same order as writeToParcel: id, variable, value. The company link stays
		// null after unparceling.
		this.id = in.readInt();
		this.variable = in.readString();
		this.value = in.readByte() == 1;
	}
}
