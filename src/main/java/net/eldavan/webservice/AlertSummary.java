/*
 * Holds an alert summary (an id and a revision) that Gson fills from the JSON names Id and
 * Revision, ORMLite stores in table alert_summary, and Android passes between components as a
 * Parcelable.
 */
package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This entity class is used for alert summary table.
 * 
 * Since we use ORM autogeneration we are using annotations within class fields
 * 
 */
@DatabaseTable(tableName = "alert_summary")
public class AlertSummary implements Parcelable, Comparable<AlertSummary> {

	/**
	 * The id comes from the service and serves as the primary key; ORMLite does not generate it.
	 */
	@DatabaseField(id = true, generatedId = false)
	@SerializedName("Id")
	private Integer id;

	@DatabaseField(columnName = "revision")
	@SerializedName("Revision")
	private Long revision;

	public AlertSummary() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Long getRevision() {
		return revision;
	}

	public void setRevision(Long revision) {
		this.revision = revision;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order, id then revision, must match the read order in the parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeLong(revision);
	}

	public static final Parcelable.Creator<AlertSummary> CREATOR = new Parcelable.Creator<AlertSummary>() {
		public AlertSummary createFromParcel(Parcel in) {
			return new AlertSummary(in);
		}

		public AlertSummary[] newArray(int size) {
			return new AlertSummary[size];
		}
	};

	private AlertSummary(Parcel in) {
		this();
		this.id = in.readInt();
		this.revision = in.readLong();
	}

	/**
	 * Sorts in ascending order by id.
	 */
	@Override
	public int compareTo(AlertSummary another) {
		return this.getId().compareTo(another.getId());
	}

}
