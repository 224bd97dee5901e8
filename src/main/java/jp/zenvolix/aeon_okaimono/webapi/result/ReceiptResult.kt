/*
 * Result holder with a success flag and optional error, implementing BaseResult.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class ReceiptResult (
    override var success: Boolean = false
    ,override var error: ResultError?
): BaseResult{}
