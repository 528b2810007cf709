package net.eldavan.webservice;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One contact entry (a phone number, e-mail address or website) of a branch or of a company's
 * contact details. The value is both the shown text and the number, address or URL acted on.
 */
@DatabaseTable(tableName = "contact_detail_base_model")
public class ContactDetailBaseModel
{
	/**
	 * Generated locally; null or 0 means "not stored yet". Transient keeps it out of JSON.
	 */
	@DatabaseField(generatedId = true)
	private transient Integer			id;

	/**
	 * Used for display and as the target of the call, mail or link.
	 */
	@SerializedName("Value")
	@DatabaseField(columnName = "value")
	private String						value;

	/**
	 * Named branch and contactDetails: the foreign collections of Branch and ContactDetails refer
	 * to these field names.
	 */
	@DatabaseField(columnName = "fk_branch_id", foreign = true, foreignAutoCreate = false)
	private transient Branch			branch;

	/**
	 * foreignAutoCreate is false: the branch or contact details must already be saved, or the
	 * foreign column gets no usable id.
	 */
	@DatabaseField(columnName = "fk_contact_details_id", foreign = true, foreignAutoCreate = false)
	private transient ContactDetails	contactDetails;

	public ContactDetailBaseModel()
	{
	}

	public Integer getId()
	{
		return this.id;
	}

	public String getValue()
	{
		return this.value;
	}

	/**
	 * Set before saving, so the row gets its fk_branch_id.
	 */
	public void setBranch(final Branch branch)
	{
		this.branch = branch;
	}

	public void setContactDetails(final ContactDetails contactDetails)
	{
		this.contactDetails = contactDetails;
	}

	/**
	 * getSimpleName makes subclasses print under their own name, such as "EmailAddress [id=…]".
	 */
	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + " [id=" + this.id + ", value=" + this.value + "]";
	}
}
