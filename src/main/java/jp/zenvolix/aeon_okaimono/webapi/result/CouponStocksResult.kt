/*
 * Result holding a nullable coupon list and two non-null message strings; success defaults to
 * false.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class CouponStocksResult (
    override var success: Boolean = false,
    override var error: ResultError?,
    var coupons: List<Coupon>?,
    var couponSelectMessage: String,
    var couponSelectMessageSupple: String
) : BaseResult
