/*
 * Holds a token response: a success flag and a nullable error and member.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class MemberTokenResult (
    override var success: Boolean = false,
    override var error: ResultError?,
    var member: Member?
) : BaseResult
