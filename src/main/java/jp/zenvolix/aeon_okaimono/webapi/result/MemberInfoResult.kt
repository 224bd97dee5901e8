/*
 * Wraps an optional Member with BaseResult's success flag, defaulting to false.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

data class MemberInfoResult(override var success: Boolean = false,
                            override var error: ResultError?,
                            var member: Member?) : BaseResult
