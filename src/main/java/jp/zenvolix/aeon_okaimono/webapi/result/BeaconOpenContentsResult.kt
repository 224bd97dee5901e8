/*
 * Beacon open-contents result with only success (default false) and a nullable error, which
 * callers must pass explicitly.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class BeaconOpenContentsResult(override var success: Boolean = false, override var error: ResultError?) : BaseResult
