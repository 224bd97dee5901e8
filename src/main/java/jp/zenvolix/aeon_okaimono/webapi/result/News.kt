package jp.zenvolix.aeon_okaimono.webapi.result

import java.util.Date

/**
 * 新着情報（News）格納用
 *
 * @property id 新着情報ID
 * @property newsId newsID
 * @property couponId clipID
 * @property campaignId campID
 * @property stampId stampID
 * @property sendDatetime “配信日時”
 * @property title “新着情報のタイトル”
 * @property body 新着情報の本文
 * @property image 新着情報の画像
 * @property url 詳細へ遷移するURL
 */
data class News(
    var id: Long,
    var type: Int?,
    var newsId: Int?,
    var couponId: Int?,
    var campaignId: Int?,
    var stampId: Int?,
    var readFlg: Int?,
    var sendDatetime: Date?,
    var title: String?,
    var body: String?,
    var image: String?,
    var url: String?,
    var popupFlg: Int?,
    var popupImage: String?,
    var popupUrl: String?,
    var homeFixFlg: Int?,
    var homeFixCloseEnableFlg: Int?
)
