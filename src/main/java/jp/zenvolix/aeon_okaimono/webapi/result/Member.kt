/*
 * Holds a member record from the web API; every property is a nullable var, so any may be absent
 * or changed, and push settings sit in a nested Push.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

import java.util.Date

/**
 * As a data class, equals, hashCode and copy use every listed property.
 */
data class Member(
        var appId: String?,
        var isActive: Int?,
        var favoriteStores: List<Int>?,
        var memberType: Int?,
        var accessToken: String?,
        var expiredDate: Date?,
        var email: String?,
        var emailStatus: Int?,
        var mailMagazineFlg: Int?,
        var registeredAt: Date?,
        var pinCode: String?,
        var birthYyyy: String?,
        var birthMm: String?,
        var gender: Int?,
        var codeImage: String?,
        var pushFlg: Int?,
        var push: Push?,
        var creditCardFlg: Int?,
        var blueWaonCardFlg: Int?,
        var companyCodes: List<String>?,
        var corporationCode: String?,
        var favoritePrefId: Int?,
        var age: Int?,
        var homePrefId: Int?

) {
        /**
         * Backs the push field; its four flags are nullable Ints, not Booleans.
         */
        data class Push(
                var pushCouponFlg: Int?,
                var pushFlyerFlg: Int?,
                var pushCampaignFlg: Int?,
                var pushNewsFlg: Int?
        )
}
