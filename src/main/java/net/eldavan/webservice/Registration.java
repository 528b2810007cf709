package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * What a user must give to register with a company (and so unlock its locked offers): a text and
 * the fields to fill in.
 */
@DatabaseTable(tableName = "registration")
public class Registration implements Parcelable
{
	/**
	 * Generated locally; 0 means "not stored yet".
	 */
	@DatabaseField(generatedId = true)
	private transient int		id;

	@SerializedName("Text")
	@DatabaseField(columnName = "text")
	private String				text;

	/**
	 * Lazy: for a stored registration the collection reads its rows when iterated, through Field's
	 * "registration" foreign field. For one parsed from JSON it is the list Gson built.
	 */
	@SerializedName("Fields")
	@ForeignCollectionField(eager = false, foreignFieldName = "registration")
	private Collection<Field>	fields;

	public Registration()
	{
	}

	/**
	 * Returns 0 until stored.
	 */
	public int getId()
	{
		return this.id;
	}

	public String getText()
	{
		return this.text;
	}

	public Collection<Field> getFields()
	{
		return this.fields;
	}

	/**
	 * The collection is kept as given, not copied.
	 */
	public void setFields(final Collection<Field> fields)
	{
		this.fields = fields;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The fields are not written.
	 */
	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// Because the fields are not written, a restored Registration has fields null and must be
		// reloaded by id to get them.
		out.writeInt(this.id);
		out.writeString(this.text);
	}

	public static final Parcelable.Creator<Registration>	CREATOR	= new Parcelable.Creator<Registration>()
	{
		@Override
		public Registration createFromParcel(final Parcel in)
		{
			return new Registration(in);
		}

		@Override
		public Registration[] newArray(final int size)
		{
			return new Registration[size];
		}
	};

	private Registration(final Parcel in)
	{
		this();

		this.id = in.readInt();
		this.text = in.readString();
	}
}
