/*
 * Result carrying an integer status and one coupon detail; success defaults to false.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class CouponGetStatusResult (
    override var success: Boolean = false,
    override var error: ResultError?,
    var status: Int,
    var spcoupon: Coupon.CouponDetail
) : BaseResult
