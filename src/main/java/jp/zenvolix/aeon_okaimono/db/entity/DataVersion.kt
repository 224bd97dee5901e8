package jp.zenvolix.aeon_okaimono.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * Version of the data last loaded for each type, e.g. 1:init 2:store 3:movie 4:news 5:beacon.
 */
@Entity
data class DataVersion(
        @PrimaryKey var type: Int,            // データ種別(PK)
        var subType: String?,                 // サブ種別（運用法人コードなど）
        var version: String?,                 // JSONバージョン
        var path: String?,                    // JSONパス
        var lastUpdate: Date                  // 最終更新日時
)
