/*
 * Keeps a small logo's URL, size and image bytes in the tiny_logo table and hands out a decoded
 * Bitmap. Gson fills only the URL; the bytes are stored in a byte-array column but left out of
 * JSON, and width and height come from the ImageSize superclass. The decoded Bitmap is held
 * through a WeakReference and rebuilt from the stored bytes after the garbage collector clears it.
 * setBitmap keeps the bytes in step with a new image, and parcelling carries URL, bytes, id, width
 * and height in a fixed order.
 */
package net.eldavan.webservice;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.daldeza.samy.util.BitmapUtil;

import java.lang.ref.WeakReference;

@DatabaseTable(tableName = "tiny_logo")
public class TinyLogo extends ImageSize implements Parcelable
{
	@DatabaseField(generatedId = true)
	private int								id;

	@SerializedName("Url")
	@DatabaseField(columnName = "url", index = true)
	private String							url;

	@DatabaseField(dataType = DataType.BYTE_ARRAY, columnName = "image_data")
	private transient byte[]					imageData;

	/**
	 * Has no column and is transient, so it exists only in memory; the weak reference lets the
	 * garbage collector free the Bitmap while imageData stays as the source.
	 */
	private transient WeakReference<Bitmap>	bitmap;

	public TinyLogo()
	{
	}

	public TinyLogo(final String url, final int width, final int height)
	{
		super(width, height);

		this.url = url;
	}

	public String getUrl()
	{
		return this.url;
	}

	public void setUrl(final String url)
	{
		this.url = url;
	}

	public Bitmap getBitmap()
	{
		// Decodes imageData at the stored width and height when no reference exists yet or the one
		// held has been cleared. A live cached Bitmap is returned without decoding.
		if ((this.imageData != null && this.imageData.length > 0) && this.bitmap == null)
		{
			this.bitmap = new WeakReference<Bitmap>(BitmapUtil.ByteArrayToBitmap(this.imageData, this.getWidth(), this.getHeight()));
		}
		else if (this.bitmap == null || this.bitmap.get() == null)
		{
			this.bitmap = new WeakReference<Bitmap>(BitmapUtil.ByteArrayToBitmap(this.imageData, this.getWidth(), this.getHeight()));
		}

		return this.bitmap.get();
	}

	public void setBitmap(final Bitmap bitmap)
	{
		this.bitmap = new WeakReference<Bitmap>(bitmap);

		// A null bitmap clears the cache but keeps the old bytes, so the next getBitmap decodes
		// those bytes again.
		if (bitmap != null)
		{
			this.setImageData(BitmapUtil.BitmapToByteArray(bitmap));
		}
	}

	public int getId()
	{
		return this.id;
	}

	public void setId(final int id)
	{
		this.id = id;
	}

	public byte[] getImageData()
	{
		return this.imageData;
	}

	public void setImageData(final byte[] imageData)
	{
		this.imageData = imageData;
	}

	@Override
	public String toString()
	{
		return "TinyLogo: " + this.url + " (" + this.width + "x" + this.height + ")";
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// Must match the read order in the Parcel constructor; a null imageData survives, since
		// createByteArray returns null for what writeByteArray wrote from null.
		out.writeString(this.url);
		out.writeByteArray(this.imageData);
		out.writeInt(this.id);
		out.writeInt(this.width);
		out.writeInt(this.height);
	}

	public static final Parcelable.Creator<TinyLogo>	CREATOR	= new Parcelable.Creator<TinyLogo>()
																	{
																		@Override
																		public TinyLogo createFromParcel(final Parcel in)
																		{
																			return new TinyLogo(in);
																		}

																		@Override
																		public TinyLogo[] newArray(final int size)
																		{
																			return new TinyLogo[size];
																		}
																	};

	private TinyLogo(final Parcel in)
	{
		this();

		this.url = in.readString();
		this.imageData = in.createByteArray();
		this.id = in.readInt();
		this.width = in.readInt();
		this.height = in.readInt();
	}
}
