/*
 * Map-backed use-check fields, where coupon_ids and spcoupon_ids are carried as plain strings.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class CouponUseCheckRequest(map : MutableMap<String, Any?> = LinkedHashMap()) : BaseRequest(map) {
    var access_token: String? by map
    var coupon_ids: String? by map
    var spcoupon_ids: String? by map
}
