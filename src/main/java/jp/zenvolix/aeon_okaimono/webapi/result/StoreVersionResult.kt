/*
 * Reports success (false by default), an optional ResultError and an optional store JsonVersion
 * through BaseResult.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class StoreVersionResult(
    override var success: Boolean = false,
    override var error: ResultError?,
    var store: JsonVersion?
) : BaseResult
