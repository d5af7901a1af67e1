/*
 * Callback through which a coupon check reports one of the listed verification statuses with a
 * response message.
 */
package com.ixtenix.o7sdk;

public interface O7CouponsCallback {

    void responseReceived(CouponVerificationStatus responseCode, String responseMessage);

    enum CouponVerificationStatus {

        VERIFIED,
        FAIL_MISSING_PARAMETERS,
        FAIL_WRONG_SIGNATURE,
        FAIL_COUPON_ALREADY_VERIFIED,
        FAIL_COUPON_DOES_NOT_EXIST

    }

}
