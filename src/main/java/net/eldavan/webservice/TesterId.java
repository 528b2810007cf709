package net.eldavan.webservice;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A tester id string linked to one end user record.
 */
@DatabaseTable(tableName = "tester_ids")
public class TesterId
{
	/**
	 * Not stored, and transient, so it is absent from JSON; Gson-built objects leave it at 0.
	 */
	private transient int			id;

	/**
	 * The primary key: each tester id has one row, whether it was added here or copied from the
	 * server with the end user.
	 */
	@SerializedName("TesterId")
	@DatabaseField(columnName = "tester_id", id = true)
	private String					testerId;

	/**
	 * Transient keeps the user link out of JSON; it is set locally.
	 */
	@DatabaseField(columnName = "fk_end_user_details_id", foreign = true, foreignAutoCreate = false)
	private transient EndUserDetails	endUserDetails;

	public TesterId()
	{
	}

	public TesterId(final int id, final String testerId)
	{
		this.id = id;
		this.testerId = testerId;
	}

	public int getId()
	{
		return this.id;
	}

	public void setId(final int id)
	{
		this.id = id;
	}

	public String getTesterId()
	{
		return this.testerId;
	}

	public void setTesterId(final String testerId)
	{
		this.testerId = testerId;
	}

	public EndUserDetails getEndUserDetails()
	{
		return this.endUserDetails;
	}

	public void setEndUserDetails(final EndUserDetails endUserDetails)
	{
		this.endUserDetails = endUserDetails;
	}

	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName() + "(");
		sb.append("id=" + this.id + ", ");
		sb.append("testerId=" + this.testerId + ")");
		return sb.toString();
	}

}
