/*
 * Request for the GetVoucherDetails endpoint carrying voucher ids under the key VoucherIds.
 */
package net.eldavan.webservice.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class VoucherDetailsRequestModel extends BaseRequestModel {

	@Override
	public String getAPIEndPoint() {
		return "GetVoucherDetails";
	}

	// API element names
	@SerializedName("VoucherIds")
	private List<Integer> voucherIds;

	/**
	 * The list stays null until it is set or the first id is added, so getVoucherIds may return
	 * null.
	 */
	public VoucherDetailsRequestModel() {
		// Default constructor
	}

	public List<Integer> getVoucherIds() {
		return voucherIds;
	}

	public void setVoucherIds(final List<Integer> voucherIds) {
		this.voucherIds = voucherIds;
	}

	/**
	 * Creates the list on first use, then appends; duplicate ids are kept as given.
	 */
	public void addVoucherId(final Integer voucherId) {
		if (voucherIds == null) {
			voucherIds = new ArrayList<Integer>();
		}

		voucherIds.add(voucherId);
	}

}
