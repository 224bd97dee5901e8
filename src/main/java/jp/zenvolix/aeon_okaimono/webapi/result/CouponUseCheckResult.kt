/*
 * Result wrapping an optional nested status whose valid number and two id strings are all
 * nullable.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class CouponUseCheckResult (
    override var success: Boolean = false,
    override var error: ResultError?,
    var coupons: CouponStatus?
) : BaseResult {
    data class CouponStatus (
        var valid: Int?,
        var couponIds: String?,
        var spcouponIds: String?
    )
}
