/*
 * Holds member-profile update fields as nullable properties backed by the map given to
 * BaseRequest, so each assignment stores an entry keyed by the property name.
 */
package jp.zenvolix.aeon_okaimono.webapi.request

class MemberUpdateRequest(map: MutableMap<String, Any?> = mutableMapOf()) : BaseRequest(map) {
    /**
     * Reading a property whose key was never put into the map throws, even though its type is
     * nullable.
     */
    var gender: Int? by map
    var birthday_yyyy: String? by map
    var birthday_mm: String? by map
    var home_pref_id: Int? by map
    var email: String? by map
    var mail_magazine_flg: Int? by map
    var favorite_pref_id: Int? by map
    var favorite_store_id: Int? by map
    var favorite2_store_id: Int? by map
    var credit_card_flg: Int? by map
    var blue_waon_card_flg: Int? by map
    var access_token: String? by map
}
