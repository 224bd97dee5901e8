/*
 * Carries app and device identifiers in the base request map; prepare() stamps the time, then
 * signs the request.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class MemberTokenRequest(map: MutableMap<String, Any?> = mutableMapOf()) : BaseRequest(map) {

    @Suppress("PropertyName")
    var app_id: String? by map

    @Suppress("PropertyName")
    var device_key: String? by map

    @Suppress("PropertyName")
    var request_time: String? by map

    @Suppress("PropertyName")
    var app_uniq: String? by map

    var secretKey: String? = null

    override fun prepare() {
        super.prepare()
        // Set first because the hash below reads it back from the map.
        request_time = getRequestTime()
        // Request signature: SHA-256 of request time, device key and secret key
        app_uniq = sha256("$request_time$device_key$secretKey")
    }
}
