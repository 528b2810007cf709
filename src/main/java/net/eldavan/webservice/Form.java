/*
 * Holds a card's registration form, mapped from JSON by Gson and stored by ORMLite. Its fields are
 * a lazy collection that ORMLite finds through each Field's form reference. Only the id, title and
 * text cross a Parcel.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * The registration form of a membership card: a title, a text and the fields to fill in.
 */
@DatabaseTable(tableName = "form")
public class Form implements Parcelable
{
	/**
	 * Generated locally; 0 means "not stored yet".
	 */
	@DatabaseField(generatedId = true)
	private transient int		id;

	@SerializedName("Title")
	@DatabaseField(columnName = "title")
	private String				title;

	@SerializedName("Text")
	@DatabaseField(columnName = "text")
	private String				text;

	/**
	 * eager = false loads the fields only when the collection is used; foreignFieldName "form"
	 * must match the form field of Field.
	 */
	@SerializedName("Fields")
	@ForeignCollectionField(eager = false, foreignFieldName = "form")
	private Collection<Field>	fields;

	public Form()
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

	public String getText()
	{
		return this.text;
	}

	public Collection<Field> getFields()
	{
		return this.fields;
	}

	/**
	 * Lets a caller replace the collection, for example on a form made from a Parcel, whose fields
	 * are null.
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
		// The id goes into the Parcel, so the copy still shows whether the form was stored
		// (non-zero) or not (0).
		out.writeInt(this.id);
		out.writeString(this.title);
		out.writeString(this.text);
	}

	public static final Parcelable.Creator<Form>	CREATOR	= new Parcelable.Creator<Form>()
	{
		@Override
		public Form createFromParcel(final Parcel in)
		{
			return new Form(in);
		}

		@Override
		public Form[] newArray(final int size)
		{
			return new Form[size];
		}
	};

	/**
	 * Reads id, title and text in the order writeToParcel wrote them; the fields remain null.
	 */
	private Form(final Parcel in)
	{
		this();

		this.id = in.readInt();
		this.title = in.readString();
		this.text = in.readString();
	}
}
