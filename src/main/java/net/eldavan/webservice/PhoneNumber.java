package net.eldavan.webservice;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A phone number of a branch or of a company's contact details.
 */
@DatabaseTable(tableName = "phone_number")
public class PhoneNumber extends ContactDetailBaseModel
{
	public PhoneNumber()
	{
	}

	/**
	 * The number is the base model's value; there is no column of its own.
	 */
	public String getNumber()
	{
		return this.getValue();
	}
}
