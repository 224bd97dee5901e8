/*
 * Room access to Splash rows. The save method swaps the whole table for a new list in one
 * transaction, and the queries read all rows, the rows shown at a given time, or one row by id.
 */
package jp.zenvolix.aeon_okaimono.db.dao

import androidx.room.*
import java.util.Date
import jp.zenvolix.aeon_okaimono.db.entity.Splash

@Dao
interface SplashDao {
    @Insert
    fun insert(vararg splash: Splash)

    @Delete
    fun delete(vararg splash: Splash)

    @Update
    fun update(vararg splash: Splash)

    /**
     * 表示対象のスプラッシュで置き換える（表示回数を保持するため）
     */
    @Transaction
    fun save(splash: List<Splash>) {
        deleteAll()
        insert(*splash.toTypedArray())
    }

    @Query("delete from splash")
    fun deleteAll()

    @Query("select * from Splash")
    fun loadAll(): List<Splash>

    /**
     * Both bounds are strict, so a splash whose dispDatetimeS or dispDatetimeE equals date is not
     * returned.
     */
    @Query("select * from Splash where dispDatetimeS < :date and :date < dispDatetimeE order by topFlg DESC, registDatetime DESC")
    fun loadWhitinPeriod(date: Date): List<Splash>

    /**
     * A null id compares as NULL and matches no row, so the result is null.
     */
    @Query("select * from Splash where :id = id")
    fun findById(id: Int?): Splash?
}
