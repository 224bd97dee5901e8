/*
 * Result with an optional list of entries, each pairing a Date with image paths.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

import java.io.Serializable
import java.util.ArrayList
import java.util.Date

data class CouponUseHistoryResult (
    override var success: Boolean = false,
    override var error: ResultError?,
    var couponList: ArrayList<UseHistory>?
) : BaseResult {
    /**
     * Implements Serializable; its Date and ArrayList fields are serializable too.
     */
    data class UseHistory(
        var datetime: Date,
        var imagePath: ArrayList<String>
    ): Serializable
}
