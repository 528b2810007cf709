package net.eldavan.webservice;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * The Location of a queued Interaction, stored in its own table; only the local row id is added.
 */
@DatabaseTable(tableName = "interaction_location")
public class InteractionLocation extends Location
{
	/**
	 * Transient keeps the local row key out of the interaction's JSON.
	 */
	@DatabaseField(generatedId = true, columnName = "_ID")
	private transient int	id;

	public InteractionLocation()
	{
	}

	/**
	 * The timestamp is taken as given, not from the fix's getTime().
	 */
	public InteractionLocation(final android.location.Location location, final Date locationTimestamp)
	{
		super(location, locationTimestamp);
	}
}
