/*
 * Holds a header-bar logo: its URL from the JSON, its pixel width and height from ImageSize, and
 * the image bytes stored as a database blob. The decoded Bitmap is kept only through a
 * WeakReference, so memory can be reclaimed and getBitmap decodes again from imageData when
 * needed.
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
import com.daldeza.samy.util.MemUtil;

import java.lang.ref.WeakReference;

/**
 * Class for JSON webservice result
 * 
 */
@DatabaseTable(tableName = "header_bar_logo")
public class HeaderBarLogo extends ImageSize implements Parcelable {

	/**
	 * Transient, so Gson skips it; ORMLite assigns it on insert.
	 */
	@DatabaseField(generatedId = true)
	private transient int id;

	@DatabaseField(columnName = "url")
	@SerializedName("Url")
	private String url;

	/**
	 * Raw image bytes stored as a BYTE_ARRAY column; these bytes, not the Bitmap, are persisted
	 * and parcelled.
	 */
	@DatabaseField(columnName="image_data", dataType = DataType.BYTE_ARRAY)
    private transient byte[] imageData;

	private transient WeakReference<Bitmap> bitmap;
	
	public HeaderBarLogo() {
	}
	
	public HeaderBarLogo(String url, int imageWidth, int imageHeight) {
		super(imageWidth, imageHeight);
		this.url = url;		
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public Bitmap getBitmap() {
		MemUtil.analyze("HeaderBarLogo");
		// Decodes when bytes exist and no reference has been made yet, or when an earlier bitmap
		// has been collected. Any null the decoder returns is passed on to the caller.
		if(imageData != null && imageData.length > 0 && bitmap == null) {
			bitmap = new WeakReference<Bitmap>(BitmapUtil.ByteArrayToBitmap(imageData, getWidth(), getHeight()));
		} else if (bitmap == null || bitmap.get() == null) {
			bitmap = new WeakReference<Bitmap>(BitmapUtil.ByteArrayToBitmap(imageData, getWidth(), getHeight()));
		}
		MemUtil.analyze("HeaderBarLogo");
		return bitmap.get();
	}
	
	public void setBitmap(Bitmap bmp) {
		// A null bmp clears the cached reference but keeps the old imageData, so the next
		// getBitmap decodes those old bytes again.
		this.bitmap = new WeakReference<Bitmap>(bmp);
		if(bmp != null) {
			this.setImageData(BitmapUtil.BitmapToByteArray(bmp));
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}


	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match the private Parcel constructor. The Bitmap is not written and
		// is rebuilt from imageData after unparcelling.
		out.writeInt(id);
		out.writeByteArray(imageData);
		out.writeInt(width);
		out.writeString(url);
		out.writeInt(height);		
	}

	public static final Creator<HeaderBarLogo> CREATOR = new Creator<HeaderBarLogo>() {
		public HeaderBarLogo createFromParcel(Parcel in) {
			return new HeaderBarLogo(in);
		}

		public HeaderBarLogo[] newArray(int size) {
			return new HeaderBarLogo[size];
		}
	};

	private HeaderBarLogo(Parcel in) {
		this();
		id 				= in.readInt();
		imageData		= in.createByteArray();
		width 			= in.readInt();
		url				= in.readString();
		height			= in.readInt();
	}
}
