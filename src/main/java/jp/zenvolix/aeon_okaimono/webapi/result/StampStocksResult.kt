/*
 * Models the response to a stamp list request: the success flag and error detail required by
 * BaseResult, plus an optional list of held stamps. Each Stamp holds counts, dates, image names,
 * history and log entries, and optional royalty or pandora details. hasRoyalty and isPandora pick
 * which detail a stamp shows, judged by stampType and whether that detail is present. The nested
 * classes are Serializable, so a whole stamp can be passed or stored with its children.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * スタンプ一覧結果
 */
data class StampStocksResult (
    /**
     * 成功したらtrue、失敗したらfalseが返る
     */
    override var success: Boolean = false,
    /**
     * エラー詳細
     */
    override var error: ResultError?,
    /**
     * スタンプの保有リスト
     */
    var stamps: List<Stamp>?
):BaseResult {
    /**
     * stampType decides which optional detail applies. A "beauty" stamp whose royalty is null
     * still makes hasRoyalty return false, so callers should check before reading royalty.
     */
    data class Stamp(
        var id: Int,
        var stampId: Int,
        var stampCardNo: Int,
        var totalGetStampNum: Int,
        var newGetStampNum: Int,
        var cardStartDate: Date?,
        var lastStampDate: Date?,
        var stampType: String,
        var name: String,
        var frontImage: String,
        var frontSubImage: String,
        var infoText: String,
        var backImage: String,
        var currentNum: Int,
        var compNum: Int,
        var newCouponFlg: Int,
        var histories: List<StampHistory>,
        var logDisps: List<StampLog>,
        var royalty: StampRoyalty?,
        var pandora: StampPandora?
    ): Serializable {

        /**
         * The constants are compared with exact, case-sensitive string equality, so "Beauty"
         * matches neither type.
         */
        companion object {
            const val STAMP_TYPE_BEAUTY: String = "beauty"
            const val STAMP_TYPE_PANDORA: String = "pandora"
        }

        /**
         * ビューティースタンプでロイヤリティ情報を持つか
         *
         * @return true: 持つ
         */
        fun hasRoyalty(): Boolean = stampType == STAMP_TYPE_BEAUTY && royalty != null

        /**
         * パンドラスタンプでパンドラ情報を持つか
         *
         * @return true: 持つ
         */
        fun isPandora(): Boolean = stampType == STAMP_TYPE_PANDORA && pandora != null
    }

    /**
     * Each entry records one grant of stamps: its log id, date and number of stamps given.
     */
    data class StampHistory(
        var memStampLogId: Int,
        var processDate: Date,
        var getStampNum: Int
    ): Serializable

    data class StampLog(
        var processDate: Date,
        var logText: String
    ): Serializable

    /**
     * JSON keys such as "30000_remaining_amount" start with a digit and so cannot be Kotlin names;
     * Gson's SerializedName maps them to fields like remainingAmount30000. Each of the four amount
     * thresholds has its own remaining amount and read flag. The prev* fields are nullable.
     */
    data class StampRoyalty(
        var termDatetimeS: Date,
        var termDatetimeE: Date,
        var totalAmount: Int,
        var progress: Int,
        @SerializedName("30000_remaining_amount")
        var remainingAmount30000: Int,
        @SerializedName("50000_remaining_amount")
        var remainingAmount50000: Int,
        @SerializedName("80000_remaining_amount")
        var remainingAmount80000: Int,
        @SerializedName("100000_remaining_amount")
        var remainingAmount100000: Int,
        @SerializedName("30000_read_flg")
        var readFlg30000: Int,
        @SerializedName("50000_read_flg")
        var readFlg50000: Int,
        @SerializedName("80000_read_flg")
        var readFlg80000: Int,
        @SerializedName("100000_read_flg")
        var readFlg100000: Int,
        var infoText: String,
        var prevTermDatetimeS: Date?,
        var prevTermDatetimeE: Date?,
        var prevTotalAmount: Int?,
        var frontImage: String,
        var backImage: String,
        var terminateFlg: Int
    ): Serializable

    data class StampPandora(
        var rank: Int,
        var expirationDatetime: Date,
        var codeImage: String,
        var rankState: Int
    ): Serializable {

        /**
         * By value the ranks order as start 1, bronze 2, silver 3, gold 4, even though silver is
         * declared before bronze. A rankState other than 1 or 2 matches neither state constant.
         */
        companion object {
            /**
             * パンドラ ランク ベース値
             */
            const val RANK_START: Int = 1

            /**
             * パンドラ ランク シルバー値
             */
            const val RANK_SILVER: Int = 3

            /**
             * パンドラ ランク ブロンズ値
             */
            const val RANK_BRONZE: Int = 2

            /**
             * パンドラ ランク ゴールド値
             */
            const val RANK_GOLD: Int = 4

            /**
             * ランク状態 アップ
             */
            const val RANK_STATE_UP: Int = 1

            /**
             * ランク状態 ダウン
             */
            const val RANK_STATE_DOWN: Int = 2

        }
    }
}
