/*
 * Coupon delivery parameters; spcoupon_id and mem_news_id are non-null, so each assignment must
 * supply a value.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

import java.util.LinkedHashMap

class CouponDeliveryRequest : BaseRequest {
    constructor(map: MutableMap<String, Any?> = LinkedHashMap()) : super(map)

    var access_token: String? by map

    var spcoupon_id: Int by map

    var mem_news_id: Long by map
}
