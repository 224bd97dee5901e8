/*
 * Device update request; prepare stamps the request time, then derives app_uniq from it.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class DeviceUpdateRequest(map: MutableMap<String, Any?> = mutableMapOf()): BaseRequest(map) {

    var device_key: String? by map
    var idfa: String? by map
    var firebase_id: String? by map
    var request_time: String? by map
    var app_uniq: String? by map

    var secretKey: String? = null

    override fun prepare() {
        super.prepare()
        request_time = getRequestTime()
        // This must run after request_time is set; a null key or secret enters the hash as the
        // text null.
        app_uniq = BaseRequest.sha256("$request_time${device_key}${secretKey}")
    }
}
