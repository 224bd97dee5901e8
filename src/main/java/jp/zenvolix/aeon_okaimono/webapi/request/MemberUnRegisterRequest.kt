/*
 * Wraps one access token as a map entry for the base request.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class MemberUnRegisterRequest(map: MutableMap<String, Any?> = mutableMapOf()) : BaseRequest(map) {

    @Suppress("PropertyName")
    var access_token: String? by map
}
