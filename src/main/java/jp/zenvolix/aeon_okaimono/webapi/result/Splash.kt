/*
 * Holds one splash screen's targeting and display settings and decides, through canShowForMember,
 * whether a member may see it. The filters run in order (gender, age, card, start time, end time,
 * corporation code, company codes), and the first one that fails returns false. A null or empty
 * filter lets every member through. The start and end times are compared with the current time on
 * each call.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

import android.text.TextUtils
import java.util.Date
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.webapi.APIConstants

data class Splash(
        var id: Int?,
        var imageUrl: String?,
        var genders: MutableList<Int>?,
        var ages: MutableList<Int>?,
        var cards: MutableList<Int>?,
        var dispDatetimeS: Date?,
        var dispDatetimeE: Date?,
        var corporationCode: String?, var companyCode: List<String>?, var dispCount: Int?, var dispSeconds: Int?, var topFlg: Int?, var registDatetime: Date?, var memberIdFlg: Int?, var dispNowCount: Int?) {

    /**
     * スプラッシュが表示可能か判定をする
     * @param member 会員情報
     */
    fun canShowForMember(member: Member?): Boolean {

        // 性別 が無い場合はすべて可能
        if (!this.genders.isNullOrEmpty()) {
            // With a null member the lookup value is null, so any non-empty gender list refuses
            // the splash.
            if (!this.genders!!.contains(member?.gender)) {
                return false
            }
        }

        // 年代 が無い場合はすべて可能
        if (!this.ages.isNullOrEmpty()) {
            if (!this.ages!!.contains(member?.age)) {
                return false
            }
        }

        // カード が無い場合はすべて可能
        if (!this.cards.isNullOrEmpty()) {

            // 会員が所持しているカードを格納する
            val memberCards: MutableList<Int> = mutableListOf()

            // A credit card flag of 1 counts as both AEON card types. For example, with cards
            // [WAON] and only the credit flag set, neither type matches.
            if (member?.creditCardFlg == 1) {
                // クレジットカード
                memberCards.add(APIConstants.CARD_TYPE_AEON_CARD)
                memberCards.add(APIConstants.CARD_TYPE_AEON_CARD_WITH_WAON)
            }

            if (member?.blueWaonCardFlg == 1) {
                // WAONカード
                memberCards.add(APIConstants.CARD_TYPE_WAON_CARD)
            }

            // A member with neither flag set has no cards, so this check refuses them.
            if (memberCards.none { this.cards!!.contains(it) }) {
                return false
            }
        }

        // 表示開始日時
        if (this.dispDatetimeS != null && this.dispDatetimeS!! > Date()) {
            return false
        }

        // 表示終了日時
        if (this.dispDatetimeE != null && this.dispDatetimeE!! < Date()) {
            return false
        }

        // 法人コード
        if (!TextUtils.isEmpty(this.corporationCode)) {
            // The code must match exactly when the splash sets one. A null member never matches a
            // non-empty code.
            if (this.corporationCode != member?.corporationCode) {
                return false
            }
        }

        // 会社コード
        val splashCompanyCodes: MutableList<String> = this.companyCode?.toMutableList() ?: mutableListOf()
        val memberCompanyCodes: MutableList<String> = member?.companyCodes?.toMutableList() ?: mutableListOf()

        if (splashCompanyCodes.isNotEmpty()) {
            // The splash names companies, but the member has none, so they cannot match.
            if (memberCompanyCodes.isEmpty()) {
                return false
            }

            // 会員の会社コードがスプラッシュの会社コードリストに含まれている
            if (memberCompanyCodes.none { splashCompanyCodes.contains(it) }) {
                // At least one shared company code is enough to pass.
                return false
            }
        }

        return true
    }

}
