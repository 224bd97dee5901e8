/*
 * Holds one campaign as returned by the web API and implements Serializable, so the whole object,
 * including its purchaseHistory list, can be written out as one value. Each predicate checks
 * whether lotteryType is in a fixed set of LotteryType codes, so a null or unlisted lotteryType
 * makes every one of them false. isReachedEntryLimit combines multiEntryLimitNum, enteredCount and
 * entryPossibleCount to decide whether the limit message applies. The companion builds the entry
 * URI for external-site campaigns by appending an encoded appId. No method changes any field.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

import android.net.Uri
import java.io.Serializable
import java.util.Date
import java.util.Random

// キャンペーン
data class Campaign(
        var id: Int?,
        var name: String?,
        var image: String?,
        var campaignId: Int?,
        var description: String?,
        var courseId: Int?,
        var entryState: Int?,
        var totalAmount: Int?,
        var totalNum: Int?,
        var dispDatetimeS: Date?,
        var dispDatetimeE: Date?,
        var courceName: String?,
        var lotteryType: Int?,
        var prizeType: Int?,
        var entryDatetimeS: Date?,
        var entryDatetimeE: Date?,
        var remainingNum: Int?,
        var progress: Int?,
        var allowMultiEntry: Int?,
        var enteredCount: Int?,
        var entryPossibleCount: Int?,
        var entryLimitFlg: Int?,
        var totalBuyAmount: Int?,
        var buyAmount: Int?,
        var afterAmount: Int?,
        var totalBuyNum: Int?,
        var buyNum: Int?,
        var afterNum: Int?,
        var conditionsCards: IntArray?,
        var entrySiteUrl: String?,
        var subinfo: String?,
        var multiEntryLimitNum: Int?,
        var purchaseHistory: List<PurchaseHistory>?
) : Serializable {

    // 購入金額または購入点数が条件のキャンペーンかどうか
    fun hasPurchaseCondition() = listOf(
            LotteryType.PURCHASE_AMOUNT_ALL, LotteryType.PURCHASE_NUM_ALL,
            LotteryType.PURCHASE_AMOUNT_LOTTERY, LotteryType.PURCHASE_NUM_LOTTERY,
            LotteryType.PURCHASE_BORDER_AMOUNT_ALL, LotteryType.PURCHASE_BORDER_NUM_ALL,
            LotteryType.PURCHASE_BORDER_AMOUNT_LOTTERY, LotteryType.PURCHASE_BORDER_NUM_LOTTERY
    ).contains(lotteryType)

    // 購入金額（全体 または抽選）対象キャンペーンかどうか
    fun hasPurchaseConditionAmount() =
            listOf(
                    LotteryType.PURCHASE_AMOUNT_ALL, LotteryType.PURCHASE_AMOUNT_LOTTERY
            ).contains(lotteryType)

    // 購入点数（全体 または抽選）対象キャンペーンかどうか
    fun hasPurchaseConditionNum() =
            listOf(
                    LotteryType.PURCHASE_NUM_ALL, LotteryType.PURCHASE_NUM_LOTTERY
            ).contains(lotteryType)

    // 合計購入金額または合計購入点数が一定以上が対象のキャンペーンかどうか
    fun hasPurchaseConditionBorder() =
            listOf(
                    LotteryType.PURCHASE_BORDER_AMOUNT_ALL, LotteryType.PURCHASE_BORDER_NUM_ALL,
                    LotteryType.PURCHASE_BORDER_AMOUNT_LOTTERY, LotteryType.PURCHASE_BORDER_NUM_LOTTERY
            ).contains(lotteryType)

    // 合計購入金額が一定以上が対象のキャンペーンかどうか
    fun hasPurchaseConditionBorderAmount() =
            listOf(
                    LotteryType.PURCHASE_BORDER_AMOUNT_ALL,
                    LotteryType.PURCHASE_BORDER_AMOUNT_LOTTERY
            ).contains(lotteryType)

    // 合計購入点数が一定以上が対象のキャンペーンかどうか
    fun hasPurchaseConditionBorderNum() =
            listOf(
                    LotteryType.PURCHASE_BORDER_NUM_ALL,
                    LotteryType.PURCHASE_BORDER_NUM_LOTTERY
            ).contains(lotteryType)

    // 購入金額または購入点数（全体）で当選するキャンペーンかどうか
    fun hasPurchasePrizeAll() =
            listOf(
                    LotteryType.PURCHASE_AMOUNT_ALL,
                    LotteryType.PURCHASE_NUM_ALL,
                    LotteryType.PURCHASE_BORDER_AMOUNT_ALL,
                    LotteryType.PURCHASE_BORDER_NUM_ALL
            ).contains(lotteryType)

    // 購入金額または購入点数（抽選）で当選するキャンペーンかどうか
    fun hasPurchasePrizeLottery() =
            listOf(
                    LotteryType.PURCHASE_AMOUNT_LOTTERY,
                    LotteryType.PURCHASE_NUM_LOTTERY,
                    LotteryType.PURCHASE_BORDER_AMOUNT_LOTTERY,
                    LotteryType.PURCHASE_BORDER_NUM_LOTTERY
            ).contains(lotteryType)

    // 全員当選するキャンペーンかどうか
    fun isPrizeAll() =
            listOf(
                    LotteryType.ORDER_OF_ARRIVAL,
                    LotteryType.UNCONDITIONAL_ALL,
                    LotteryType.PURCHASE_AMOUNT_ALL,
                    LotteryType.PURCHASE_NUM_ALL
            ).contains(lotteryType)

    /**
     * Groups the integer codes that the predicates compare against lotteryType; only its companion
     * constants are used, and the class itself holds no state.
     */
    class LotteryType {
        // 抽選タイプ	説明
        // 4	先着
        // 5	購入金額（全体）
        // 6	購入点数（全体）
        // 7	購入金額（抽選）
        // 8	購入点数（抽選）
        // 13 外部サイト型
        // 14 無条件(抽選)
        // 15 無条件(全員当選)
        // 17	購入金額一定以上（全体）
        // 18	購入点数一定以上（全体）
        // 19	購入金額一定以上（抽選）
        // 20	購入点数一定以上（抽選）
        companion object {
            const val ORDER_OF_ARRIVAL = 4
            const val PURCHASE_AMOUNT_ALL = 5
            const val PURCHASE_NUM_ALL = 6
            const val PURCHASE_AMOUNT_LOTTERY = 7
            const val PURCHASE_NUM_LOTTERY = 8
            const val EXTERNAL_SITE = 13
            const val UNCONDITIONAL_LOTTERY = 14
            const val UNCONDITIONAL_ALL = 15
            const val PURCHASE_BORDER_AMOUNT_ALL = 17
            const val PURCHASE_BORDER_NUM_ALL = 18
            const val PURCHASE_BORDER_AMOUNT_LOTTERY = 19
            const val PURCHASE_BORDER_NUM_LOTTERY = 20
        }
    }

    /**
     * Integer codes for entryState; no method of Campaign reads entryState, so they are there for
     * callers comparing against that field.
     */
    class EntryState {

        // エントリ状態
        //    0	未達成
        //    1	申込可能（参加してない）
        //    2	申込済み（参加済み）
        //    3	公開期間前
        //    4	公開期間後
        companion object {
            const val NOT_ACHIEVED = 0
            const val CAN_APPLY = 1
            const val ENTERED = 2
            const val TERM_BEFORE = 3
            const val TERM_AFTER = 4
        }

    }

    companion object {
        /**
         * エントリURLにエンコードしたappIdをクエリパラメータとして付与する
         */
        fun appendAppIdToEntryUrl(entrySiteUrl: String, appId: String): Uri {
            // buildUpon keeps the parsed scheme, path and any existing query, so the new parameter
            // is added after them rather than replacing them.
            val uriBuilder = Uri.parse(entrySiteUrl).buildUpon()
            // appendQueryParameter percent-encodes the value. The id gets fresh random digits on
            // each call, so two calls for the same appId give different URIs.
            uriBuilder.appendQueryParameter("ex_entry_id", encodeAppIdForExternalSite(appId))
            return uriBuilder.build()
        }

        // 乱数4桁の後に、appIdの一部を3文字ずつ後ろから並べる
        private fun encodeAppIdForExternalSite(appId: String): String {
            // Each call creates its own unseeded Random.
            val random = Random()
            val encoded = StringBuilder()
            // Appends four digits from 0 to 9 each, keeping leading zeros, so the prefix is always
            // four characters.
            repeat(4) {
                encoded.append(random.nextInt(10))
            }
            // Takes characters 10 to 12, then 7 to 9, then 4 to 6 of appId, and never uses
            // characters 0 to 3 or any past 12. An appId shorter than 13 characters makes
            // subSequence throw IndexOutOfBoundsException. Example: appId ABCDEFGHIJKLM with
            // random digits 0472 gives 0472KLMHIJEFG.
            encoded.append(appId.subSequence(10, 13))
                    .append(appId.subSequence(7, 10))
                    .append(appId.subSequence(4, 7))
            return encoded.toString()
        }
    }

    /**
     * 上限に達した場合のメッセージを表示すべきかどうか
     */
    fun isReachedEntryLimit(): Boolean {
        // Copies the mutable properties into locals so the null checks below can smart-cast them
        // to Int.
        val memlNum = multiEntryLimitNum
        val ecNum = enteredCount

        // memlNumがnull、またはmemlNum=0の場合はfalse
        if ((memlNum == null) || (memlNum == 0)) {
            return false
        }

        // Without enteredCount the remaining count cannot be computed, so this case also reports
        // false.
        if (ecNum == null) {
            return false
        }

        // limitNumに達してる場合はtrue
        if (memlNum - ecNum <= 0) {
            // Example: a limit of 5 with 5 or more entries gives a difference of 0 or below, so
            // the limit counts as reached.
            return true
        } else {

            // entryPossibleCount is read from the property each time, so the comparison below
            // needs a non-null assertion rather than a smart cast.
            if (entryPossibleCount == null) {
                return false
            }

            // 参加可能回数が残りエントリ回数以上ならtrue
            if (entryPossibleCount!! >= memlNum - ecNum) {
                // Example: a limit of 5 with 3 entered leaves 2. An entryPossibleCount of 2 or
                // more returns true, while 1 falls through to false.
                return true
            }
        }

        // Reached when some entries remain but entryPossibleCount is smaller than that remainder.
        return false
    }

}
