package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.VoucherSummary;

public class VouchersResponseModel extends BaseResponseModel {

    /**
     * Voucher ids with their revisions, from the JSON key "Vouchers"; null when the response omits it.
     */
    @SerializedName("Vouchers")
    private List<VoucherSummary> vouchers;

    /**
     * Returns the field itself; null when the key is missing, so guard before iterating over the
     * list.
     */
    public List<VoucherSummary> getVouchers() {
        return vouchers;
    }
}
