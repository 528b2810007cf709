package net.eldavan.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A payment provider of a company (JSON "PaymentProvider" list). The app reads none of its
 * content; the row only links it to the company.
 */
@DatabaseTable(tableName = "payment_provider")
public class PaymentProvider implements Parcelable
{
	/**
	 * Generated locally; 0 means "not stored yet". Transient keeps it out of JSON.
	 */
	@DatabaseField(generatedId = true)
	private transient int				id;

	/**
	 * Named companyDetails: CompanyDetails' paymentProviders collection refers to this field name.
	 */
	@DatabaseField(columnName = "fk_company_details_id", foreign = true, foreignAutoCreate = false)
	private transient CompanyDetails	companyDetails;

	public PaymentProvider()
	{
	}

	/**
	 * Call before the row is stored. With foreignAutoCreate off, the company must already have its
	 * id, or the link column gets none.
	 */
	public void setCompanyDetails(final CompanyDetails companyDetails)
	{
		this.companyDetails = companyDetails;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		// Only the id goes into the Parcel, so a restored instance has no company link.
		out.writeInt(this.id);
	}

	public static final Parcelable.Creator<PaymentProvider>	CREATOR	= new Parcelable.Creator<PaymentProvider>()
	{
		@Override
		public PaymentProvider createFromParcel(final Parcel in)
		{
			return new PaymentProvider(in);
		}

		@Override
		public PaymentProvider[] newArray(final int size)
		{
			return new PaymentProvider[size];
		}
	};

	private PaymentProvider(final Parcel in)
	{
		this();

		this.id = in.readInt();
	}
}
