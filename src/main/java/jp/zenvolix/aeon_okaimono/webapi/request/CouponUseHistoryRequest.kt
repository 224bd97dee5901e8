/*
 * Map-backed history request whose prepare() sets request_time, then hashes it with device_key and
 * secretKey into app_uniq.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class CouponUseHistoryRequest(map : MutableMap<String, Any?> = LinkedHashMap()) : BaseRequest(map) {

    var app_id: String by map
    var request_time: String by map
    var device_key: String? by map
    var app_uniq: String by map

    /**
     * Plain field, so it is kept out of the map.
     */
    var secretKey: String? = null

    override fun prepare() {
        super.prepare()

        request_time = getRequestTime()
        app_uniq = sha256("${request_time}${device_key}${secretKey}")
    }
}
