package net.eldavan.webservice;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A website of a branch or of a company's contact details.
 */
@DatabaseTable(tableName = "website")
public class Website extends ContactDetailBaseModel
{
	public Website()
	{
	}

	/**
	 * The website is the base model's value.
	 */
	public String getWebsite()
	{
		return this.getValue();
	}
}
