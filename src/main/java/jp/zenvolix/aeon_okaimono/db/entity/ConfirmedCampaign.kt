package jp.zenvolix.aeon_okaimono.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A campaign as it was when the user last confirmed the list; used to count new campaigns.
 */
@Entity
data class ConfirmedCampaign(
        @PrimaryKey var campaignId: Int,      // キャンペーンID(PK)
        var entryState: Int?,                 // 応募状態
        var entryPossibleCount: Int?          // 応募可能回数
)
