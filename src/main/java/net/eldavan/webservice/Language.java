package net.eldavan.webservice;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A language the server offers (answer of GetLanguages).
 */
@DatabaseTable(tableName = "language")
public class Language
{
	/**
	 * The server id is the primary key, so a re-downloaded language replaces its row.
	 */
	@SerializedName("Id")
	@DatabaseField(columnName = "id", id = true)
	private Integer	id;

	public Language()
	{
	}
}
