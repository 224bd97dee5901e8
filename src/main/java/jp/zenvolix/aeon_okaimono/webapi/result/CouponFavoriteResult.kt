/*
 * Coupon favorite result; favoriteFlg is a nullable Int, and success defaults to false.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class CouponFavoriteResult(override var success: Boolean = false, override var error: ResultError?, var favoriteFlg: Int?) : BaseResult
