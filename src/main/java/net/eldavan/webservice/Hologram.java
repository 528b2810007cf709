package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The hologram of a membership card (JSON "Hologram"). The server sends it only when the user
 * holds the card, so its presence on a card means "registered"; none of its content is read.
 */
@DatabaseTable(tableName = "hologram")
public class Hologram implements Parcelable
{
	/**
	 * Generated locally; 0 means "not stored yet".
	 */
	@DatabaseField(generatedId = true)
	private transient int	id;

	public Hologram()
	{
	}

	/**
	 * It stays 0 until the hologram row is saved.
	 */
	public int getId()
	{
		return this.id;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Only the row id travels, so an unparcelled hologram still counts as present.
	 */
	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		out.writeInt(this.id);
	}

	public static final Parcelable.Creator<Hologram>	CREATOR	= new Parcelable.Creator<Hologram>()
	{
		@Override
		public Hologram createFromParcel(final Parcel in)
		{
			return new Hologram(in);
		}

		@Override
		public Hologram[] newArray(final int size)
		{
			return new Hologram[size];
		}
	};

	/**
	 * Reads the single int that writeToParcel wrote.
	 */
	private Hologram(final Parcel in)
	{
		this();

		this.id = in.readInt();
	}
}
