/*
 * Map-backed status fields; reading spcoupon_id before it is set throws NoSuchElementException.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class CouponGetStatusRequest(map : MutableMap<String, Any?> = LinkedHashMap()) : BaseRequest(map) {
    var access_token: String? by map
    var spcoupon_id: Int by map
}
