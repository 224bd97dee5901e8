/*
 * Holds a push response: a success flag, a nullable error and a nullable Member.Push.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class MemberPushResult(
    override var success: Boolean = false,
    override var error: ResultError?,
    var push: Member.Push?
) : BaseResult
