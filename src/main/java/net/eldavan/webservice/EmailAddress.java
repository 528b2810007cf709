package net.eldavan.webservice;

import com.j256.ormlite.table.DatabaseTable;

/**
 * An e-mail address of a branch or of a company's contact details.
 */
@DatabaseTable(tableName = "email_address")
public class EmailAddress extends ContactDetailBaseModel
{
	public EmailAddress()
	{
	}

	/**
	 * The address is the inherited value column.
	 */
	public String getEmailAddress()
	{
		return this.getValue();
	}
}
