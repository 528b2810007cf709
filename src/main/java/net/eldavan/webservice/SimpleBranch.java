package net.eldavan.webservice;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Position of a branch as given inside the company details (JSON "Branches"); used to find the
 * company's nearest branch.
 */
@DatabaseTable(tableName = "simple_branch")
public class SimpleBranch
{
	/**
	 * Generated locally; 0 means "not stored yet".
	 */
	@DatabaseField(generatedId = true)
	private transient int				id;

	/**
	 * DatabaseManager queries the columns latitude and longitude.
	 */
	@SerializedName("Latitude")
	@DatabaseField(columnName = "latitude")
	private Double						latitude;

	/**
	 * Boxed: null when the JSON omits it. Callers that unbox a branch without coordinates get a
	 * NullPointerException.
	 */
	@SerializedName("Longitude")
	@DatabaseField(columnName = "longitude")
	private Double						longitude;

	/**
	 * Named companyDetails: CompanyDetails' simpleBranches collection refers to this field name.
	 */
	@DatabaseField(columnName = "fk_company_details_id", foreign = true, foreignAutoCreate = false)
	private transient CompanyDetails	companyDetails;

	public SimpleBranch()
	{
	}

	public Double getLatitude()
	{
		return this.latitude;
	}

	public Double getLongitude()
	{
		return this.longitude;
	}

	/**
	 * Set before storing; with foreignAutoCreate off the company must already be stored.
	 */
	public void setCompanyDetails(final CompanyDetails companyDetails)
	{
		this.companyDetails = companyDetails;
	}
}
