package net.eldavan.webservice;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A company's id and revision as listed by GetCompanies; its details are downloaded when the
 * revision differs from the stored CompanyDetails' one.
 */
@DatabaseTable(tableName = "company_summary")
public class CompanySummary
{
	/**
	 * The company id is the primary key: one row per company, and a newer listing overwrites the
	 * revision.
	 */
	@SerializedName("CompanyId")
	@DatabaseField(columnName = "company_id", id = true)
	private Integer	companyId;

	/**
	 * Long like CompanyDetails.revision, so that equals between the two can hold.
	 */
	@SerializedName("Revision")
	@DatabaseField(columnName = "revision")
	private Long	revision;

	public CompanySummary()
	{
	}

	public Integer getCompanyId()
	{
		return this.companyId;
	}

	public Long getRevision()
	{
		return this.revision;
	}
}
