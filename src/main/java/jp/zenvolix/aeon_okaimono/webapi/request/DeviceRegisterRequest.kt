/*
 * Device registration request whose fields are entries in the map given to BaseRequest, with
 * prepare adding the request time.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class DeviceRegisterRequest(map: MutableMap<String, Any?> = mutableMapOf()) : BaseRequest(map) {

    companion object {
        const val DEVICE_TYPE_ANDROID = "android"
        const val DEVICE_TYPE_IOS = "ios"
    }

    var request_time: String? by map
    var device_type: String? by map
    var secret_key: String? by map

    override fun prepare() {
        super.prepare()
        request_time = getRequestTime()
    }
}
