/*
 * Holds a category with an id, revision, type, title and a selection flag. ORMLite maps it to the
 * category table and Gson to JSON, and Android passes it between components as a Parcelable. The
 * string constants double as column names, and TYPE_COMPANY and TYPE_VOUCHER are values for type.
 * equals and hashCode go by the id, while the two comparators order by title.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Comparator;

/**
 * This entity class is used for category table.
 * 
 * Since we use ORM autogeneration we are using annotations within class fields
 * 
 */
@DatabaseTable(tableName = "category")
public class Category implements Parcelable {

	public static final String ID = "_ID";
	public static final String REVISION = "revision";

	// for selecting category
	public static final String SELECTED = "selected";
	public static final String TYPE = "type";
	public static final String TYPE_COMPANY = "Company";
	public static final String TYPE_VOUCHER = "Voucher";
	public static final String TITLE = "title";

	@DatabaseField(columnName = ID, id = true, generatedId = false)
	@SerializedName("Id")
	private int id;

	@DatabaseField(columnName = REVISION)
	@SerializedName("Revision")
	private Long revision;

	@DatabaseField(columnName = TYPE)
	@SerializedName("Type")
	private String type;

	@DatabaseField(columnName = TITLE)
	@SerializedName("Title")
	private String title;
	
	/**
	 * Starts as true, so a category counts as selected unless it is set otherwise.
	 */
	@DatabaseField(columnName = SELECTED)
	@SerializedName("Selected")
	private boolean selected = true;

	public Category() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Long getRevision() {
		return revision;
	}

	public void setRevision(Long revision) {
		this.revision = revision;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order (type, title, revision, id, selected) must match the read order in the
	 * parcel constructor; selected is written as a single byte, 1 for true.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type);
		out.writeString(title);
		out.writeLong(revision);
		out.writeInt(id);
		out.writeByte((byte) (selected ? 1 : 0));
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

	private Category(Parcel in) {
		this();
		this.type = in.readString();
		this.title = in.readString();
		this.revision = in.readLong();
		this.id = in.readInt();
		// Any byte other than 1 reads back as false.
		this.selected = in.readByte() == 1;
	}

	@Override
	public String toString() {
		return title + " selected: " + isSelected();
	}
	
	/**
	 * Two categories are equal only when their ids match and that shared id is positive, so
	 * categories with an id of zero or below never compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		if(obj instanceof Category) {
			Category compareWith = (Category)obj;
			if((this.getId()>0 || compareWith.getId()>0) && this.getId()==compareWith.getId()) {
				result = true;
			} 
		}
		
		return result;
	}

	/**
	 * Equal categories share their id, so the id is the hash.
	 */
	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * Sorts ascending by title with String.compareTo, which is case-sensitive, so upper-case
	 * letters sort before lower-case ones; the descending comparator swaps the operands.
	 */
	public final static Comparator<Category> COMPARATOR_NAME_ASC = new Comparator<Category>() {
		@Override
		public int compare(Category leftObject, Category rightObject) {
			return leftObject.getTitle().compareTo(rightObject.getTitle());
		}
	};

	public final static Comparator<Category> COMPARATOR_NAME_DESC = new Comparator<Category>() {
		@Override
		public int compare(Category leftObject, Category rightObject) {
			return rightObject.getTitle().compareTo(leftObject.getTitle());
		}
	};

}
