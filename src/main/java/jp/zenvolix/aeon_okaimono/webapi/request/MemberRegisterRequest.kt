/*
 * Holds member registration fields as entries in the map handed to BaseRequest, so each property
 * reads and writes the map key of its own name. Calling prepare() stamps the request time and then
 * signs the request.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class MemberRegisterRequest(map: MutableMap<String, Any?> = mutableMapOf()) : BaseRequest(map) {
    @Suppress("PropertyName")
    var gender: Int? by map

    @Suppress("PropertyName")
    var birthday_yyyy: String? by map

    @Suppress("PropertyName")
    var birthday_mm: String? by map

    @Suppress("PropertyName")
    var home_pref_id: Int? by map

    @Suppress("PropertyName")
    var email: String? by map

    @Suppress("PropertyName")
    var mail_magazine_flg: Int? by map

    @Suppress("PropertyName")
    var favorite_pref_id: Int? by map

    @Suppress("PropertyName")
    var favorite_store_id: Int? by map

    @Suppress("PropertyName")
    var favorite2_store_id: Int? by map

    @Suppress("PropertyName")
    var device_key: String? by map

    @Suppress("PropertyName")
    var request_time: String? by map

    @Suppress("PropertyName")
    var app_uniq: String? by map

    @Suppress("PropertyName")
    var credit_card_flg: Int? by map

    @Suppress("PropertyName")
    var blue_waon_card_flg: Int? by map

    /**
     * Plain field outside the map, so it feeds the signature without becoming an entry; if null,
     * the hashed text contains "null".
     */
    var secretKey: String? = null

    override fun prepare() {
        super.prepare()
        // Must come before the signature, which reads it; device_key must already be in the map,
        // since a map delegate throws NoSuchElementException on an absent key.
        request_time = getRequestTime()
        // Request signature: SHA-256 of request time, device key and secret key
        app_uniq = sha256("$request_time$device_key$secretKey")
    }
}
