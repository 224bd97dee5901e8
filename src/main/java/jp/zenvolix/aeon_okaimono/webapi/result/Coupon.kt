/*
 * Models one member coupon from the web API, which carries a regular body (coupon) and a limited
 * body (spcoupon), and derives its display and usability state from them. couponDetail picks
 * spcoupon when it has an id and otherwise coupon, and the category, label, time-window and
 * validity-period checks all read through that choice. canUse joins the expiry time, the detail's
 * validity period, the Tokyo time-of-day window and the used flag. Serializable lets instances go
 * through Java serialization.
 */
package jp.zenvolix.aeon_okaimono.webapi.result

import android.text.TextUtils
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

data class Coupon(
        var couponId: Int?,
        var spcouponId: Int?,
        var memCouponId: Long?,
        var readFlg: Int?,
        var favoriteFlg: Int?,
        var useFlg: Int?,
        var expiredDatetime: Date?,
        var checkFlg: Int?,
        var useDatetime: Date?,
        var remainingSeconds: Int?,
        // 本体
        var coupon: CouponDetail?,
        // 限定クーポン
        var spcoupon: CouponDetail?,
        var groupNum: Int?,
        var isNew: Boolean
) : Serializable {

    companion object {
        /** 期限切れ後も表示し続ける間隔 ミリ秒(30分) */
        const val EXPIRED_DISPLAY_MSEC = (1000 * 60 * 30).toLong()
    }

    class Category {
        companion object {
            const val ALL = 0
            // 食品
            const val FOOD = 1
            // 家電
            const val HOME = 2
            // ファッション
            const val FASHION = 3
            // 美容
            const val BEAUTY = 4
            /** 「こだわりのお店」系 */
            const val SPECIALTY_SHOP = 5

            const val DAILY_GOODS = 6
            const val HOME_FASHION = 7

            const val DRINK = 8
            const val SNACK = 9
            const val FOOD_OTHER = 10
            const val EC_NETSUPER = 11

            /**
             * Returns nine category values in a fixed order starting with ALL; FOOD, HOME and
             * FASHION are not in the list.
             */
            fun all(): List<Int?> {
                return listOf(
                        ALL,
                        DRINK,
                        SNACK,
                        FOOD_OTHER,
                        DAILY_GOODS,
                        BEAUTY,
                        HOME_FASHION,
                        EC_NETSUPER,
                        SPECIALTY_SHOP
                )
            }
        }
    }

    data class CouponDetail(
            var id: Int?,
            var name: String?,
            var image: String?,
            var proNo: String?,
            var couponType: Int?,
            var allowSetUse: Int?,
            var codeImage: String?,
            var availableType: Int?,
            var availableTimeS: String?,
            var availableTimeE: String?,
            // EC名
            var ecName: String?,
            var ecUrl: String?,
            var howtoText: String?,
            var shopText: String?,
            var discountText: String?,
            var contactImage: String?,
            var expirationDatetimeS: Date?,
            var expirationDatetimeE: Date?,
            // push通知
            var remindPushFlg: Int?,
            // 期限切れの何日前に通知するか
            var remindDaysAgo: Int?,
            var couponCategory: Int?,
            var couponNewCategory: Int?,
            var subinfo: String?
    ) : Serializable {
        class CouponType {
            companion object {
                /** 店舗クーポン */
                const val STORE_COUPON = 1
                /** 商品クーポン(ECクーポン) */
                const val EC_COUPON = 2
            }
        }

        // 利用可能タイプ
        class AvailableType {
            companion object {
                const val _10MINUTES = 1
                const val ON_DAY = 2
                const val EXPIRED_DAY = 3
                const val _30MINUTES = 4
                const val MOGIRI = 5
            }
        }

        class AcquisitionStatus {
            companion object {
                const val UNACQUIRED = 0
                const val ACQUIRED = 1
            }
        }

        /**
         * Reads the hour from a colon-separated time, e.g. "09:30:00" gives 9; an empty value or
         * one with no colon gives null, and a non-numeric hour makes toInt throw.
         */
        fun getAvailableTimeStartHour(): Int? {
            return if (TextUtils.isEmpty(availableTimeS)) {
                null
            } else {
                val splited = availableTimeS!!.split(":")
                if (splited.size >= 2) {
                    splited[0].toInt()
                } else {
                    null
                }
            }
        }
    }

    enum class AvailableLabel {
        ON_DAY,
        ONE_TIME,
        EXPIRED_DAY,
        AFTER
    }

    /**
     * Builds a key from whichever id is set plus memCouponId, e.g. couponId 12 and memCouponId 345
     * give "coupon12-345"; a null memCouponId is written as "null".
     */
    fun getKey(): String {
        // couponがあれば採用
        return if (couponId != null) {
            "coupon" + couponId + "-" + memCouponId
        } else "spcoupon" + spcouponId + "-" + memCouponId
    }

    /**
     * An spcoupon whose id is null does not count, so such coupons fall back to the coupon body.
     */
    fun isSpecialCoupon(): Boolean {
        return spcoupon != null && spcoupon!!.id != null
    }

    /**
     * True for EC-type coupons or for a new category equal to SPECIALTY_SHOP (5).
     */
    fun isECorSpecialshopCoupon(): Boolean {
        return CouponDetail.CouponType.EC_COUPON == (couponDetail?.couponType) ||
                Category.SPECIALTY_SHOP == (couponCategory)
    }

    val couponDetail: CouponDetail?
        get() = if (isSpecialCoupon()) spcoupon else coupon

    val couponCategory: Int?
        get() {
            // Uses couponNewCategory, not the detail's couponCategory field.
            val couponDetail = (if (isSpecialCoupon()) spcoupon else coupon) ?: return null
            return couponDetail.couponNewCategory
        }

    val availableLabel: AvailableLabel?
        get() {
            val couponDetail = (if (isSpecialCoupon()) spcoupon else coupon) ?: return null
            // The 10-minute, 30-minute and MOGIRI types all map to ONE_TIME; an unknown or null
            // type gives null, and AFTER is never returned here.
            when (couponDetail.availableType) {
                CouponDetail.AvailableType.ON_DAY -> return AvailableLabel.ON_DAY
                CouponDetail.AvailableType.EXPIRED_DAY -> return AvailableLabel.EXPIRED_DAY
                CouponDetail.AvailableType._10MINUTES, CouponDetail.AvailableType._30MINUTES, CouponDetail.AvailableType.MOGIRI -> return AvailableLabel.ONE_TIME
                else -> {
                }
            }

            return null
        }

    val isAvailable: Boolean
        get() {
            val couponDetail = couponDetail ?: return false
            // A missing start or end widens the window to the whole day.
            val availableTimeS: String = couponDetail.availableTimeS ?: "00:00:00"
            val availableTimeE: String = couponDetail.availableTimeE ?: "23:59:59"
            // 利用可能時間
            val nowCal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
            // Seconds since midnight in Tokyo time, e.g. 14:05:30 gives 14*3600 + 5*60 + 30 =
            // 50730.
            val nowSecondOfday = (nowCal.get(Calendar.HOUR_OF_DAY) * 3600 +
                    nowCal.get(Calendar.MINUTE) * 60 +
                    nowCal.get(Calendar.SECOND))

            val availableTimeSplitS = availableTimeS.split(":")
            val availableTimeSplitE = availableTimeE.split(":")
            // Expects three parts, HH:mm:ss; a value such as "09:00" has no index 2 and throws.
            val startSecondOfday = (availableTimeSplitS[0].toInt() * 3600 +
                    availableTimeSplitS[1].toInt() * 60 +
                    availableTimeSplitS[2].toInt())
            val endSecondOfday = (availableTimeSplitE[0].toInt() * 3600 +
                    availableTimeSplitE[1].toInt() * 60 +
                    availableTimeSplitE[2].toInt())

            // Both ends are inclusive; when start is later than end, no time of day passes this
            // check.
            return startSecondOfday <= nowSecondOfday && nowSecondOfday <= endSecondOfday
        }

    /**
     * 使用可か
     */
    fun canUse(): Boolean {
        // Checked in order: overall expiry, then the validity period, then the time-of-day window,
        // then the used flag.
        if (isExpired) {
            return false
        }
        if (!isInExpirationDateTime()) {
            return false
        }
        if (!isAvailable) {
            return false
        }
        val couponDetail = couponDetail
        // EXPIRED_DAY coupons stay usable whatever useFlg holds; other coupons are usable unless
        // useFlg is 1, and null counts as unused.
        return if (couponDetail?.availableType == CouponDetail.AvailableType.EXPIRED_DAY) {
            true
        } else {
            // 使用済みでないか
            useFlg == null || useFlg != 1
        }
    }

    /**  期限切れか  */
    val isExpired: Boolean
        get() = if (expiredDatetime == null) {
            // No expiry time means the coupon never counts as expired.
            false
        } else expiredDatetime!!.before(Date())

    /**
     * 利用可能期間内か
     *
     * @return true:利用可能期間内
     */
    fun isInExpirationDateTime(): Boolean {
        // With neither body present the coupon is treated as inside its period.
        val couponDetail = couponDetail ?: return true
        val expirationDatetimeS = couponDetail.expirationDatetimeS
        // A start equal to or later than now counts as not yet started.
        if (expirationDatetimeS != null && !expirationDatetimeS.before(Date())) {   // 開始前
            return false
        }
        val expirationDatetimeE = couponDetail.expirationDatetimeE
        // Outside the period only when the end is strictly before now; a null end never ends.
        return !(expirationDatetimeE != null && expirationDatetimeE.before(Date()))   // 終了後
    }

    /**  期限切れかつ表示対象外か  */
    val isExpiredAndHide: Boolean
        get() {
            if (expiredDatetime == null) {
                return false
            }
            val hideTime = Date()
            // Shifts now back by 30 minutes, e.g. expiry at 12:00: at 12:20 the shifted time is
            // 11:50, so the coupon is still shown; at 12:31 it is 12:01, so it is hidden.
            hideTime.time = hideTime.time - EXPIRED_DISPLAY_MSEC
            return expiredDatetime!!.before(hideTime)
        }
}
