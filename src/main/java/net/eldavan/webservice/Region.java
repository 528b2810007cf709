package net.eldavan.webservice;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A region the user can choose; companies and offers are those of the selected region.
 */
@DatabaseTable(tableName = "region")
public class Region
{
	/**
	 * The server's id is the primary key and is not generated locally, so the same region keeps
	 * one row.
	 */
	@SerializedName("Id")
	@DatabaseField(columnName = "id", id = true)
	private Integer	id;

	/**
	 * DatabaseManager orders by the column revision; the server must always send it.
	 */
	@SerializedName("Revision")
	@DatabaseField(columnName = "revision")
	private Long	revision;

	@SerializedName("Title")
	@DatabaseField(columnName = "title")
	private String	title;

	/**
	 * "KM" or "MI".
	 */
	@SerializedName("DistanceUnit")
	@DatabaseField(columnName = "distance_unit")
	private String	distanceUnit;

	/**
	 * Local choice of the user, queried by the column selected; transient keeps it out of JSON.
	 */
	@DatabaseField(columnName = "selected")
	private transient boolean	selected;

	public Region()
	{
	}

	public Integer getId()
	{
		return this.id;
	}

	public Long getRevision()
	{
		return this.revision;
	}

	public String getTitle()
	{
		return this.title;
	}

	/**
	 * Null when the server omits it; callers then have no unit to choose.
	 */
	public String getDistanceUnit()
	{
		return this.distanceUnit;
	}

	/**
	 * Gson skips transient fields, so a region fresh from JSON is always unselected until set.
	 */
	public boolean getSelected()
	{
		return this.selected;
	}

	public void setSelected(final boolean selected)
	{
		this.selected = selected;
	}

	@Override
	public String toString()
	{
		// Leaves out distanceUnit.
		return "Region [id=" + this.id + ", revision=" + this.revision + ", title=" + this.title + ", selected=" + this.selected + "]";
	}
}
