/*
 * Room table "sns_url" with one social network link per row for an operating corporation. The
 * network is identified by the type codes in the companion object.
 */
package jp.zenvolix.aeon_okaimono.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sns_url")
data class SnsUrl (
    @PrimaryKey var id: Int,                  // ID
    var type: Int,                            // 種別 : 1:Facebook/2:Twitter/3:Instagram/4:LINE
    var corporationCode: String,              // 運用法人コード
    var url: String?                          // URL
){
    /**
     * Values for the type column. Each code names one network, and a row may still hold a null
     * url.
     */
    companion object {
        // 1:Facebook
        const val TYPE_FACEBOOK = 1
        // 2:Twitter
        const val TYPE_TWITTER = 2
        // 3:Instagram
        const val TYPE_INSTAGRAM = 3
        // 4:LINE
        const val TYPE_LINE = 4
    }
}
