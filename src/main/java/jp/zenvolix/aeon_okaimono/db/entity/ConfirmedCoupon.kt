package jp.zenvolix.aeon_okaimono.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A coupon key the user has already seen; keys without a row count as new coupons.
 */
@Entity
data class ConfirmedCoupon(
        @PrimaryKey var couponId: String,     // クーポンキー(PK)
        var confirmDate: Date                 // 確認日時
)
