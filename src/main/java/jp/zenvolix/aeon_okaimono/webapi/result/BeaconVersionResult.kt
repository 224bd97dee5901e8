/*
 * Beacon version result; beacon is non-null, so it and error must be supplied.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class BeaconVersionResult(override var success: Boolean = false, override var error: ResultError?, var beacon: JsonVersion) : BaseResult
