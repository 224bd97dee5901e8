/*
 * Push settings request: an access token and four category flags stored as map entries, with no
 * prepare override.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class MemberPushRequest(map: MutableMap<String, Any?> = mutableMapOf()): BaseRequest(map) {
    var access_token: String? by map
    var push_coupon_flg: Int? by map
    var push_flyer_flg: Int? by map
    var push_campaign_flg: Int? by map
    var push_news_flg: Int? by map
}
