package net.eldavan.webservice;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A voucher's id and revision as listed by GetVouchers; its details are downloaded when the
 * revision differs from the stored VoucherDetails' one.
 */
@DatabaseTable(tableName = "voucher_summary")
public class VoucherSummary
{
	/**
	 * The same id as the matching VoucherDetails.
	 */
	@SerializedName("Id")
	@DatabaseField(columnName = "id", id = true)
	private Integer	id;

	/**
	 * Long like VoucherDetails.revision, so that equals between the two can hold.
	 */
	@SerializedName("Revision")
	@DatabaseField(columnName = "revision")
	private Long	revision;

	@SerializedName("CompanyId")
	@DatabaseField(columnName = "company_id")
	private Integer	companyId;

	public VoucherSummary()
	{
	}

	public Integer getId()
	{
		return this.id;
	}

	/**
	 * Compare with equals, not ==. Boxed Longs outside -128..127 are distinct objects, so 1000L ==
	 * 1000L can be false.
	 */
	public Long getRevision()
	{
		return this.revision;
	}
}
