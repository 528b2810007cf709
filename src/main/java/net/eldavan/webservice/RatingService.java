/*
 * Holds a company's rating page as Gson reads it from the keys Title, Subline and Url, stores it
 * through ORMLite in the table rating_service, and passes it between Android components as a
 * Parcelable. The id is transient, so JSON never sets it and only the database assigns it. It
 * still travels through the parcel, so a restored object keeps its row identity. writeToParcel and
 * the private Parcel constructor must keep the same order: id, title, subline, url.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The rating and feedback page of a company; shown as a services row when it has a url.
 */
@DatabaseTable(tableName = "rating_service")
public class RatingService implements Parcelable
{
	/**
	 * Generated locally; 0 means "not stored yet".
	 */
	@DatabaseField(generatedId = true)
	private transient int	id;

	@SerializedName("Title")
	@DatabaseField(columnName = "title")
	private String			title;

	@SerializedName("Subline")
	@DatabaseField(columnName = "subline")
	private String			subline;

	@SerializedName("Url")
	@DatabaseField(columnName = "url")
	private String			url;

	/**
	 * ORMLite builds rows through this no-arg constructor before it fills the fields.
	 */
	public RatingService()
	{
	}

	public int getId()
	{
		return this.id;
	}

	public String getTitle()
	{
		return this.title;
	}

	public String getSubline()
	{
		return this.subline;
	}

	public String getUrl()
	{
		return this.url;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// A Parcel carries no field names, so the Parcel constructor must read these four values
		// in exactly this order; null strings pass through writeString and readString unchanged.
		out.writeInt(this.id);
		out.writeString(this.title);
		out.writeString(this.subline);
		out.writeString(this.url);
	}

	public static final Parcelable.Creator<RatingService>	CREATOR	= new Parcelable.Creator<RatingService>()
	{
		@Override
		public RatingService createFromParcel(final Parcel in)
		{
			return new RatingService(in);
		}

		@Override
		public RatingService[] newArray(final int size)
		{
			return new RatingService[size];
		}
	};

	private RatingService(final Parcel in)
	{
		this();

		this.id = in.readInt();
		this.title = in.readString();
		this.subline = in.readString();
		this.url = in.readString();
	}
}
