/*
 * Coupon break parameters; reading a property before assigning it throws, because map delegation
 * needs the key to be present.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

import java.util.LinkedHashMap

class CouponBreakRequest : BaseRequest {
    constructor(map: MutableMap<String, Any?> = LinkedHashMap()) : super(map)

    var access_token: String? by map

    var coupon_id: Int? by map

    var spcoupon_id: Int? by map

    var group_num: Int? by map
}
