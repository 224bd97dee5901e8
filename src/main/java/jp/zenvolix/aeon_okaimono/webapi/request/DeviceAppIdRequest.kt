/*
 * Map-backed app id request; set device_key and secretKey before prepare(), which fills
 * request_time and app_uniq.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class DeviceAppIdRequest(map : MutableMap<String, Any?> = LinkedHashMap()) : BaseRequest(map) {

    var device_key: String? by map

    var request_time: String? by map
    var app_uniq: String? by map

    /**
     * Kept out of the map, but used in the hash.
     */
    var secretKey: String? = null

    override fun prepare() {
        super.prepare()

        request_time = getRequestTime()
        app_uniq = sha256("${request_time}${device_key}${secretKey}")
    }
}
