/*
 * Room DAO for the ConfirmedCoupon table: insert one row, delete every row, and load the rows
 * whose coupon id is in a given list.
 */
package jp.zenvolix.aeon_okaimono.db.dao

import androidx.room.*
import jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCoupon

@Dao
interface ConfirmedCouponDao {
    @Insert
    fun insert(confirmedCoupon: ConfirmedCoupon)

    @Query("delete from ConfirmedCoupon")
    fun deleteAll()

    @Query("select * from ConfirmedCoupon where couponId in (:couponIds)")
    fun loadByCouponIds(couponIds: List<String>): List<ConfirmedCoupon>
}
