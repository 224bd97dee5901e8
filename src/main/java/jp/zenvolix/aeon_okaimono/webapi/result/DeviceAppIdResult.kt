/*
 * Carries a success flag that defaults to false, a nullable ResultError and a nullable appId,
 * satisfying BaseResult.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class DeviceAppIdResult(override var success: Boolean = false, override var error: ResultError?, var appId: String?) : BaseResult
