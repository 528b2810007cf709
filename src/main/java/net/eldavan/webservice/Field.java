package net.eldavan.webservice;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One input asked for by a card Form or a company Registration, such as "firstname" or "dob".
 */
@DatabaseTable(tableName = "field")
public class Field
{
	/**
	 * Local key generated on save; transient keeps it out of the JSON.
	 */
	@DatabaseField(generatedId = true)
	private transient int			id;

	/**
	 * The input's name, such as "firstname". It is matched against the stored user details when
	 * autofill is set.
	 */
	@SerializedName("Variable")
	@DatabaseField(columnName = "variable")
	private String					variable;

	@SerializedName("Type")
	@DatabaseField(columnName = "type")
	private String					type;

	/**
	 * Whether the app fills the input from the stored user details.
	 */
	@SerializedName("Autofill")
	@DatabaseField(columnName = "autofill")
	private boolean					autofill;

	/**
	 * Named form and registration: the fields collections of Form and Registration refer to these
	 * field names. DatabaseManager queries the column fk_form_id.
	 */
	@DatabaseField(columnName = "fk_form_id", foreign = true, foreignAutoCreate = false)
	private transient Form			form;

	/**
	 * foreignAutoCreate is false: the registration row must be saved first.
	 */
	@DatabaseField(columnName = "fk_registration_id", foreign = true, foreignAutoCreate = false)
	private transient Registration	registration;

	public Field()
	{
	}

	public String getVariable()
	{
		return this.variable;
	}

	public String getType()
	{
		return this.type;
	}

	public boolean isAutofill()
	{
		return this.autofill;
	}

	public void setForm(final Form form)
	{
		this.form = form;
	}

	public void setRegistration(final Registration registration)
	{
		this.registration = registration;
	}

	@Override
	public String toString()
	{
		return "Field [id=" + this.id + ", variable=" + this.variable + ", type=" + this.type + ", autofill=" + this.autofill + "]";
	}
}
