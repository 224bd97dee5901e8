/*
 * Keeps coupon favorite fields as map entries, keyed by property name, in the map passed to
 * BaseRequest.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class CouponFavoriteRequest(map : MutableMap<String, Any?> = LinkedHashMap()) : BaseRequest(map) {
    var access_token: String? by map
    var coupon_id: Int? by map
    var spcoupon_id: Int? by map
    var favorite_flg: Int? by map
}
