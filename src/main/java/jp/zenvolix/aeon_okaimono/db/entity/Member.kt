/*
 * Holds a member's profile and settings, built from a web API member result through the secondary
 * constructor. That constructor copies the fields across, turns missing mail-magazine, push and
 * age values into 0, and uses !! on app ID, access token, gender, favorite prefecture and home
 * prefecture, so a result lacking any of them throws. Computed properties derive token expiry, a
 * spaced app ID and a partly masked email from the stored fields.
 */
package jp.zenvolix.aeon_okaimono.db.entity

import android.text.TextUtils
import java.util.Date

data class Member(

    var appId: String,

    var isActive: Int?,

    var favoriteStores: IntArray?,

    var memberType: Int?,

    var accessToken: String,

    var expiredDate: Date?,

    var email: String?,

    var emailStatus: Int?,

    var mailMagazineFlg: Int,

    var registeredAt: Date?,

    var pinCode: String?,

    var birthYyyy: String?,

    var birthMm: String?,

    var gender: Int,

    var codeImage: String?,

    var pushFlg: Int?,

    var pushCouponFlg: Int,

    var pushFlyerFlg: Int,

    var pushCampaignFlg: Int,

    var pushNewsFlg: Int,

    var creditCardFlg: Int?,

    var blueWaonCardFlg: Int?,

    var companyCodes: List<String>?,

    var corporationCode: String?,

    var favoritePrefId: Int,

    var age: Int,

    var homePrefId: Int
) {
    constructor(member: jp.zenvolix.aeon_okaimono.webapi.result.Member) : this(
        member.appId!!,
        member.isActive,
        member.favoriteStores?.toIntArray(),
        member.memberType,
        member.accessToken!!,
        member.expiredDate,
        member.email,
        member.emailStatus,
        member.mailMagazineFlg ?: 0,
        member.registeredAt,
        member.pinCode,
        member.birthYyyy,
        member.birthMm,
        member.gender!!,
        member.codeImage,
        member.pushFlg,
        member.push?.pushCouponFlg ?: 0,
        member.push?.pushFlyerFlg ?: 0,
        member.push?.pushCampaignFlg ?: 0,
        member.push?.pushNewsFlg ?: 0,
        member.creditCardFlg,
        member.blueWaonCardFlg,
        member.companyCodes,
        member.corporationCode,
        member.favoritePrefId!!,
        member.age ?: 0,
        member.homePrefId!!
    )

    /**
     * A null expiry date counts as expired, so a member without a date is always treated as
     * needing a new token.
     */
    val isAccessTokenExpired: Boolean
        get() = expiredDate?.before(Date()) ?: true

    val formattedAppId: String
        get() = formatAppId(appId)

    val maskedEmail: String?
        get() {
            if (TextUtils.isEmpty(email)) {
                return email
            }
            val splitEmail = email!!.split("@")
            // Addresses with no "@" or more than one come back unmasked.
            if (splitEmail.size != 2) {
                return email
            }
            val localPart = splitEmail[0]
            val domainPart = splitEmail[1]
            val localPartLength = localPart.length
            // Masks the last four characters of the local part, always leaving the first one visible
            val unmaskableEnd = if (localPartLength > 4) {
                4
            } else {
                localPartLength - 1
            }
            // For "hanako@x" the length is 6, so 4 characters are starred to give "ha****@x"; for
            // "taro@x" the length is 4, so 3 are starred to give "t***@x".
            val maskedLocalPart = localPart.toCharArray()
            for (i in 1..unmaskableEnd) {
                maskedLocalPart[localPartLength - i] = '*'
            }
            return "${String(maskedLocalPart)}@$domainPart"
        }

    object CorporationCode {

        const val AEON_HOKKAIDO = "5200"
        const val AEON_RYUKYU = "1000"
        const val AEON_RETAIL = "0105"
    }

    companion object {

        /**
         * Groups are 4, 3, 3 and the rest, so "123456789012" becomes "1234 567 890 12". Null gives
         * "", and an ID shorter than ten characters makes substring throw.
         */
        fun formatAppId(appId: String?) = appId?.let {
            listOf(
                it.substring(0, 4),
                it.substring(4, 7),
                it.substring(7, 10),
                it.substring(10)
            ).joinToString(" ")
        } ?: ""
    }
}
