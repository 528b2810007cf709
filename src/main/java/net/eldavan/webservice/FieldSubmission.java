/*
 * Holds one value the user entered, with its variable name and type; it is filled through setters,
 * sent as JSON by Gson, stored by ORMLite and parcelled in full. No getters exist, so only Gson's
 * field access and ORMLite read the values.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The value a user entered for one Field, sent with AddCardMember and RegisterWithCompany.
 */
@DatabaseTable(tableName = "field_submission")
public class FieldSubmission implements Parcelable
{
	/**
	 * Transient keeps the local key out of the request JSON; it stays 0 until ORMLite stores the
	 * row.
	 */
	@DatabaseField(generatedId = true)
	private transient int	id;

	@SerializedName("Variable")
	@DatabaseField(columnName = "variable")
	private String			variable;

	@SerializedName("Value")
	@DatabaseField(columnName = "value")
	private String			value;

	@SerializedName("Type")
	@DatabaseField(columnName = "type")
	private String			type;

	public FieldSubmission()
	{
	}

	public void setVariable(final String variable)
	{
		this.variable = variable;
	}

	public void setValue(final String value)
	{
		this.value = value;
	}

	public void setType(final String type)
	{
		this.type = type;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// The id travels with the three texts, and the order here must match the reads in the
		// Parcel constructor.
		out.writeInt(this.id);
		out.writeString(this.variable);
		out.writeString(this.value);
		out.writeString(this.type);
	}

	public static final Parcelable.Creator<FieldSubmission>	CREATOR	= new Parcelable.Creator<FieldSubmission>()
	{
		@Override
		public FieldSubmission createFromParcel(final Parcel in)
		{
			return new FieldSubmission(in);
		}

		@Override
		public FieldSubmission[] newArray(final int size)
		{
			return new FieldSubmission[size];
		}
	};

	/**
	 * Reads the four values in the order writeToParcel wrote them.
	 */
	private FieldSubmission(final Parcel in)
	{
		this();

		this.id = in.readInt();
		this.variable = in.readString();
		this.value = in.readString();
		this.type = in.readString();
	}
}
