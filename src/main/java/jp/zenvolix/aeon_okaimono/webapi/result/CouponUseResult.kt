/*
 * Result with an optional coupon list; success defaults to false.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class CouponUseResult (
    override var success: Boolean = false,
    override var error: ResultError?,
    var coupons: List<Coupon>?
) : BaseResult
