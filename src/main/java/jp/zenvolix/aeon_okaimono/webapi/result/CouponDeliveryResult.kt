/*
 * Coupon delivery result; memSpcouponId is a required non-null Int without a default.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class CouponDeliveryResult(override var success: Boolean = false, override var error: ResultError?, var memSpcouponId: Int) : BaseResult
