/*
 * Stores coupon use fields, including group_num, as map entries keyed by property name.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class CouponUseRequest(map : MutableMap<String, Any?> = LinkedHashMap()) : BaseRequest(map) {
    var access_token: String? by map
    var coupon_id: Int? by map
    var spcoupon_id: Int? by map
    var group_num: Int? by map
}
