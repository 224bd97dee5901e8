/*
 * Carries a store flyer check result: the BaseResult success flag and error, a flyer integer and
 * its update time.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

import java.util.Date

data class StoreFlyerExistsResult (
        override var success: Boolean = false,
        override var error: ResultError?,
        var flyer: Int?,
        var lastUpdatedAt: Date?                  // 更新時間
): BaseResult
