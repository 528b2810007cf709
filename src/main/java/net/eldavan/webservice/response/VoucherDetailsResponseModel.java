package net.eldavan.webservice.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import net.eldavan.webservice.VoucherDetails;

/**
 * Shares the "Vouchers" key with VouchersResponseModel; the class a reply is parsed into picks
 * details or summaries.
 */
public class VoucherDetailsResponseModel extends BaseResponseModel {

    /**
     * Full voucher details under the same key "Vouchers" as the summaries of VouchersResponseModel.
     */
    @SerializedName("Vouchers")
    private List<VoucherDetails> voucherDetails;

    public List<VoucherDetails> getVoucherDetails() {
        return voucherDetails;
    }
}
