/*
 * Has the same fields as DeviceRegisterResult: success defaults to false, while error and
 * deviceKey must be given, possibly null.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class DeviceUpdateResult(override var success: Boolean = false, override var error: ResultError?, var deviceKey: String?) : BaseResult
