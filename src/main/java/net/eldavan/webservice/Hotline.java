package net.eldavan.webservice;

import com.j256.ormlite.table.DatabaseTable;

/**
 * The hotline of a company's contact details: a phone number kept in its own table.
 */
@DatabaseTable(tableName = "hotline")
public class Hotline extends PhoneNumber
{
	/**
	 * Its own table keeps hotline rows apart from the PhoneNumbers lists.
	 */
	public Hotline()
	{
	}
}
