/*
 * Campaign stocks result carrying a nullable Campaign list; success defaults to false.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class CampaignStocksResult(override var success: Boolean = false, override var error: ResultError?, var campaigns: List<Campaign>?) : BaseResult
