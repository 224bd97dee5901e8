/*
 * Web API response carrying success, error and the beacon fields that Beacon copies.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

/**
 * success defaults to false; every other field must be supplied.
 */
data class BeaconContentsResult(
        override var success: Boolean = false,
        override var error: ResultError?,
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
) : BaseResult
