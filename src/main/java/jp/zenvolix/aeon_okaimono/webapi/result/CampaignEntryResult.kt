/*
 * Campaign entry result; prizeType and spcouponId are nullable Ints beside success and error.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class CampaignEntryResult(override var success: Boolean = false, override var error: ResultError?, var prizeType: Int?, var spcouponId: Int?) : BaseResult
