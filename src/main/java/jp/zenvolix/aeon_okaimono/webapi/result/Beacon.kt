/*
 * Holds one beacon's content as a serializable value, copied field by field from a
 * BeaconContentsResult without its success and error fields. Helper methods sort contentsType into
 * coupon, external-site and web-view groups, and checkCouponState folds the two coupon flags into
 * one CouponState code. The nested classes only hold the integer codes those methods compare
 * against.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

import java.io.Serializable

data class Beacon(
        var contentsId: String,
        var beaconId: String,
        var localpushMessage: String,
        var contentsType: Int,
        val intervalFlg: Int,
        var entrySiteUrl: String?,
        var webviewContents: String?,
        var spcouponId: Int?,
        var useType: Int?,
        var couponGetFlg: Int?,
        var couponUseFlg: Int?,
        var memNewsId: Long
) : Serializable {
    /**
     * Copies every content field of the API result in declaration order, so the two field lists
     * must stay in step.
     */
    constructor(beacon: BeaconContentsResult) : this(
            beacon.contentsId,
            beacon.beaconId,
            beacon.localpushMessage,
            beacon.contentsType,
            beacon.intervalFlg,
            beacon.entrySiteUrl,
            beacon.webviewContents,
            beacon.spcouponId,
            beacon.useType,
            beacon.couponGetFlg,
            beacon.couponUseFlg,
            beacon.memNewsId
    )

    /**
     * Types 0 and 1 count as coupons; APP_TRANSITION (2) matches none of these three checks.
     */
    fun withCoupon() = listOf(ContentsType.COUPON_WEBVIEW, ContentsType.COUPON_EXTERNAL_SITE).contains(contentsType)
    fun showExternalSite() = listOf(ContentsType.COUPON_EXTERNAL_SITE, ContentsType.EXTERNAL_SITE).contains(contentsType)
    fun showWebView() = listOf(ContentsType.COUPON_WEBVIEW, ContentsType.WEBVIEW).contains(contentsType)

    /**
     * @return type of [CouponState]
     */
    fun checkCouponState(): Int {
        // Null or unexpected flags fall through to GOT_USED; for example, couponGetFlg 1 with
        // couponUseFlg null yields 3.
        return when {
            couponGetFlg == 0 && couponUseFlg == 0 -> CouponState.NOT_GET_NOT_USE
            couponGetFlg == 0 && couponUseFlg == 1 -> CouponState.NOT_GET_USED
            couponGetFlg == 1 && couponUseFlg == 0 -> CouponState.GOT_NOT_USE
            else -> CouponState.GOT_USED
        }
    }

    class ContentsType {
        companion object {
            const val COUPON_WEBVIEW = 0
            const val COUPON_EXTERNAL_SITE = 1
            const val APP_TRANSITION = 2
            const val EXTERNAL_SITE = 3
            const val WEBVIEW = 4
        }
    }

    class UseType {
        companion object {
            const val MANY_TIMES = 0
            const val ONLY_ONCE = 1
        }
    }

    class CouponState {
        companion object {
            const val NOT_GET_NOT_USE = 0
            const val NOT_GET_USED = 1
            const val GOT_NOT_USE = 2
            const val GOT_USED = 3
        }
    }
}
