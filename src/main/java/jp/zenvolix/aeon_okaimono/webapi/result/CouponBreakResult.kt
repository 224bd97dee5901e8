/*
 * Coupon break result carrying a nullable Coupon list; success defaults to false.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class CouponBreakResult(override var success: Boolean = false, override var error: ResultError?, var coupons: List<Coupon>?) : BaseResult
