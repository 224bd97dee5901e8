/*
 * Builds the JSON body for a coupon-creation call from map-backed fields and a separate secret.
 * toJsonBody stamps request_time, hashes it with device_key and secretKey into app_uniq, then
 * writes every field into one JSON string.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.Serializable

class OtbCouponCreateRequest(map: MutableMap<String, Any?> = mutableMapOf()) : BaseRequest(map) {
    var app_id: String by map
    var request_time: String by map
    var device_key: String? by map
    var app_uniq: String by map
    var coupon: ArrayList<Int> by map
    var spcoupon: ArrayList<SpcouponIds> by map
    var before_otb: String? by map

    /**
     * Kept outside the map, so it only feeds the hash and never appears in the body.
     */
    var secretKey: String? = null

    /**
     * Stamps the request time, signs it into app_uniq and returns the JSON body.
     */
    fun toJsonBody(): String {
        var arr = JsonArray()
        for (ids in spcoupon) {
            var ob = JsonObject()
            ob.add("id", JsonPrimitive(ids.id))
            ob.add("use_num", JsonPrimitive(ids.use_num))
            arr.add(ob)
        }
        // This must come before the hash, because app_uniq is computed from the fresh request
        // time.
        request_time = getRequestTime()
        app_uniq = sha256(request_time + device_key + secretKey)
        // The list's toString gives a JSON array such as [3, 7]. before_otb is written without
        // quotes.
        return "{\"app_id\":\"$app_id\",\"request_time\":\"$request_time\",\"device_key\":\"$device_key\",\"app_uniq\":\"$app_uniq\",\"coupon\":$coupon,\"spcoupon\":$arr,\"before_otb\":$before_otb}"
    }

    data class SpcouponIds(var id: Int, var use_num: Int) : Serializable
}
