/*
 * Holds success, which defaults to false, plus a nullable error and deviceKey that callers must
 * pass explicitly.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class DeviceRegisterResult(override var success: Boolean = false, override var error: ResultError?, var deviceKey: String?) : BaseResult
