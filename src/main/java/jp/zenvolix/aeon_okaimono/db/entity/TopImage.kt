/*
 * Holds one top-screen banner record and decides whether it may be shown to a given member right
 * now. A record is built from the web API result through the secondary constructor, then canShow
 * runs its targeting filters in a fixed order and stops at the first one that fails. A null or
 * empty filter places no restriction. The nested constants give names to the bannerType and
 * transition codes.
 */
package jp.zenvolix.aeon_okaimono.db.entity

import android.text.TextUtils
import java.util.Date
import jp.zenvolix.aeon_okaimono.webapi.result.InitResult
import jp.zenvolix.aeon_okaimono.webapi.APIConstants

data class TopImage(
    var id: Int,
    var title: String?,
    var bannerType: Int?,
    var image: String?,
    var topFlg: Int?,
    var youtubeId: String?,
    var transition: Int?,
    var url: String?,
    var dispDatetimeS: Date?,
    var dispDatetimeE: Date?,
    var days: IntArray?,
    var weeeks: IntArray?,
    var genders: IntArray?,
    var cards: IntArray?,
    var ages: IntArray?,
    var corporationCode: String?,
    var companyCode: List<String?>?,
    var sortOrder: Int
) {
    class BannerType {
        companion object {
            const val IMAGE = 1
            const val YOUTUBE = 2
        }
    }

    //	Transition
    class Transition {
        companion object {
            const val COUPON = 1

            //	キャンペーン
            const val CAMPAIGN = 2

            //	ブラウザ
            const val BROWSER = 3

            //	アプリ内WebView
            const val WEBVIEW = 4

            //	URLスキーム呼出
            const val URL_SCHEME = 5

            //  お気に入りストア設定
            const val FAVORITE_STORE = 6

            //  遷移なし
            const val NONE = 7
        }
    }

    /**
     * Checks day, week, gender, age, cards, display period, corporation and company in that order,
     * returning false at the first mismatch. Day and week are matched by plain membership, so the
     * caller must pass the same numbering the API uses.
     */
    fun canShow(member: Member, day: Int, week: Int): Boolean {
        val days = days.orEmpty()
        if (days.isNotEmpty() && !days.contains(day)) {
            return false
        }

        val weeeks = weeeks.orEmpty()
        if (weeeks.isNotEmpty() && !weeeks.contains(week)) {
            return false
        }

        val genders = genders.orEmpty()
        if (genders.isNotEmpty() && !genders.contains(member.gender)) {
            return false
        }

        val ages = ages.orEmpty()
        if (ages.isNotEmpty() && !ages.contains(member.age)) {
            return false
        }

        val cards = cards.orEmpty()
        if (cards.isNotEmpty()) {
            // The member's flags are turned into card type codes: creditCardFlg of 1 adds two
            // types and blueWaonCardFlg of 1 adds one. For example, cards = [CARD_TYPE_WAON_CARD]
            // with only creditCardFlg = 1 fails this check.
            val memberCards = mutableListOf<Int>()
            if (member.creditCardFlg == 1) {
                memberCards.add(APIConstants.CARD_TYPE_AEON_CARD)
                memberCards.add(APIConstants.CARD_TYPE_AEON_CARD_WITH_WAON)
            }
            if (member.blueWaonCardFlg == 1) {
                memberCards.add(APIConstants.CARD_TYPE_WAON_CARD)
            }
            // A member with neither flag set has an empty memberCards, so any non-empty cards
            // filter hides the banner.
            if (memberCards.none { cards.contains(it) }) {
                return false
            }
        }

        val tS = dispDatetimeS
        val tE = dispDatetimeE
        // Each bound is compared with its own new Date(), and the comparisons are strict, so a
        // start or end equal to now still passes.
        if (tS != null && tS > Date()) {
            return false
        }

        if (tE != null && tE < Date()) {
            return false
        }

        // A null or empty corporationCode means no restriction. Otherwise it must equal the
        // member's code exactly, so a member whose code is null is rejected.
        if (!TextUtils.isEmpty(corporationCode) && corporationCode != member.corporationCode) {
            return false
        }

        // Blank entries are dropped first, so a list holding only null or empty strings places no
        // restriction.
        val companyCode = companyCode.orEmpty().filter { !TextUtils.isEmpty(it) }
        val memberCompanyCodes = member.companyCodes.orEmpty()
        if (companyCode.isNotEmpty()) {
            if (memberCompanyCodes.isEmpty()) {
                return false
            }
            // This is the last filter, so its result is returned directly, and one shared code is
            // enough to pass.
            return memberCompanyCodes.any { companyCode.contains(it) }
        }
        return true
    }

    /**
     * Throws if the API id is null. The API's sort value becomes sortOrder.
     */
    constructor(topImage: InitResult.TopImage) : this(
        topImage.id!!,
        topImage.title,
        topImage.bannerType,
        topImage.image,
        topImage.topFlg,
        topImage.youtubeId,
        topImage.transition,
        topImage.url,
        topImage.dispDatetimeS,
        topImage.dispDatetimeE,
        topImage.days,
        topImage.weeeks,
        topImage.genders,
        topImage.cards,
        topImage.ages,
        topImage.corporationCode,
        topImage.companyCode,
        topImage.sort
    )
}

/**
 * The standard library has orEmpty for lists and object arrays but not for IntArray.
 */
private fun IntArray?.orEmpty(): IntArray = this ?: IntArray(0)
