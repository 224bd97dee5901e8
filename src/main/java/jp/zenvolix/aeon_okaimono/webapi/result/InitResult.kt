package jp.zenvolix.aeon_okaimono.webapi.result

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * 共通初期化情報
 */
data class InitResult(
    /** HOME画面Top画像 */
    var top: List<TopImage>?,
    /** 各種商品購入・安心SNS */
    var sns: Sns?,
    /** 各種商品購入・安心SNS(¥5,200) */
    @SerializedName("sns_5200")
    var sns5200: Sns?,
    /** 各種商品購入・安心SNS(¥1,000) */
    @SerializedName("sns_1000")
    var sns1000: Sns?
) {
    /** HOME画面Top画像 */
    data class TopImage(
        /** おすすめ商品ID */
        var id: Int?,
        /** タイトル */
        var title: String?,
        /** バナー種別 */
        var bannerType: Int?,
        /** 画像ファイル名 */
        var image: String?,
        /** TOP画面フラグ */
        var topFlg: Int?,
        /** Youtube配信ID */
        var youtubeId: String?,
        /** 画面遷移関連 */
        var transition: Int?,
        /** URL */
        var url: String?,
        /** ソート順 */
        var sort: Int,
        /** 開始日時 */
        var dispDatetimeS: Date?,
        /** 終了日時 */
        var dispDatetimeE: Date?,
        /** 表示対象日 */
        var days: IntArray?,
        /** 表示対象曜日 */
        var weeeks: IntArray?,
        /** 表示対象性別 */
        var genders: IntArray?,
        /** 表示対象カード区分 */
        var cards: IntArray?,
         /** 表示対象年齢 */
        var ages: IntArray?,
        /** オーナー企業コード */
        var corporationCode: String?,
        /** 対象企業コード */
        var companyCode: List<String>?
    )

    /** 各種商品購入・安心SNS */
    data class Sns(
        /** facebook */
        var facebook: String?,
        /** twitter */
        var twitter: String?,
        /** instagram */
        var instagram: String?,
        /** line */
        var line: String?
    )
}
