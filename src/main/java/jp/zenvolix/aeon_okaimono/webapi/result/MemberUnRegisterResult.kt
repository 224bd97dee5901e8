/*
 * Unlike its siblings this is a plain class, so equality compares identity; it holds only success
 * and error.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

class MemberUnRegisterResult(
    override var success: Boolean = false,
    override var error: ResultError?
) : BaseResult
