/*
 * PIN transition request; prepare stamps the request time and derives app_uniq from it.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class MemberPinTransitionRequest(map: MutableMap<String, Any?> = mutableMapOf()): BaseRequest(map) {

    var app_id: String? by map
    var pin_code: String? by map
    var device_key: String? by map
    var request_time: String? by map
    var app_uniq: String? by map
    var preview_flg: Int? by map

    var secretKey: String? = null

    override fun prepare() {
        super.prepare()
        request_time = getRequestTime()
        // The hash input is the time, device key and secret joined with no separator, so
        // request_time must be assigned first.
        app_uniq = BaseRequest.sha256("$request_time${device_key}${secretKey}")
    }
}
