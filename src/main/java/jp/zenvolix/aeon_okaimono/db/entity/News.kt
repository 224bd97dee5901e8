/*
 * Room table "news" stores delivered notices mapped from web API news objects. A row is first
 * created with the secondary constructor and later refreshed in place with update, and both take
 * the caller's sortOrder. Both apply the same defaults for missing API values. Only the
 * constructor sets homeClosed, so a hidden state kept in the local row survives later updates from
 * the API.
 */
package jp.zenvolix.aeon_okaimono.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "news")
data class News(
        @PrimaryKey var id: Long,             // ID
        var type: Int,                        // 種別 :  6:ビーコン/21:ホーム/22:重要なお知らせ
        var newsId: Int?,                     // 配信ID
        var couponId: Int?,                   // クーポンID
        var campaignId: Int?,                 // キャンペーンID
        var stampId: Int?,                    // スタンプID
        var readFlg: Int,                     // 既読フラグ
        var sendDatetime: Date,               // 配信日時

        var title: String?,                   // タイトル
        var body: String?,                    // 本文
        var image: String?,                   // 画像URL
        var url: String?,                     // リンク先URL

        var popupFlg: Int?,                   // 未読アナウンス表示フラグ
        var popupImage: String?,              // 未読お知らせアナウンス画像URL
        var popupUrl: String?,                // 未読お知らせアナウンス遷移先URL

        var homeFixFlg: Int?,                 // ホーム固定フラグ
        var homeFixCloseEnableFlg: Int?,      // ホーム固定クローズ可能フラグ

        var sortOrder: Int?,                  // ソート順
        var homeClosed: Int?                  // ホーム非表示
) {
        /**
         * New rows always start with homeClosed = 0. A null type or readFlg becomes 0, and a null
         * sendDatetime becomes the time of construction.
         */
        constructor(news: jp.zenvolix.aeon_okaimono.webapi.result.News, sortOrder: Int) : this(
                id = news.id,
                type = news.type ?: 0,
                newsId = news.newsId,
                couponId = news.couponId,
                campaignId = news.campaignId,
                stampId = news.stampId,
                readFlg = news.readFlg ?: 0,
                sendDatetime = news.sendDatetime ?: Date(),
                title = news.title,
                body = news.body,
                image = news.image,
                url = news.url,
                popupFlg = news.popupFlg,
                popupImage = news.popupImage,
                popupUrl = news.popupUrl,
                homeFixFlg = news.homeFixFlg,
                homeFixCloseEnableFlg = news.homeFixCloseEnableFlg,
                sortOrder = sortOrder,
                homeClosed = 0
        )
        /**
         * Overwrites every field from the API object except id, which stays as the primary key,
         * and homeClosed, which keeps its stored value. Defaults must match the constructor so
         * that both paths store the same values.
         */
        fun update(news: jp.zenvolix.aeon_okaimono.webapi.result.News, sortOrder: Int) {
                this.type = news.type ?: 0
                this.newsId = news.newsId
                this.couponId = news.couponId
                this.campaignId = news.campaignId
                this.stampId = news.stampId
                this.readFlg = news.readFlg ?: 0
                // A missing date is replaced by the time of this call. So each update of an
                // undated item moves its sendDatetime forward, and that changes its position in
                // any ordering by date.
                this.sendDatetime = news.sendDatetime ?: Date()
                this.title = news.title
                this.body = news.body
                this.image = news.image
                this.url = news.url
                this.popupFlg = news.popupFlg
                this.popupImage = news.popupImage
                this.popupUrl = news.popupUrl
                this.homeFixFlg = news.homeFixFlg
                this.homeFixCloseEnableFlg = news.homeFixCloseEnableFlg
                this.sortOrder = sortOrder
        }
        /**
         * Known values of the type column. A notice whose API type is null is stored with 0, which
         * matches none of these constants.
         */
        companion object {
                // 6:ビーコン
                const val TYPE_BEACON = 6
                // 21:ホーム
                const val TYPE_HOME = 21
                // 22:重要なお知らせ
                const val TYPE_IMPORTANT = 22
        }
}
