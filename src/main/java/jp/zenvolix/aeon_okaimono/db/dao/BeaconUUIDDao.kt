/*
 * Room DAO for the BeaconUUID table: insert a row, delete every row, and read back at most one
 * row.
 */
package jp.zenvolix.aeon_okaimono.db.dao

import androidx.room.*
import jp.zenvolix.aeon_okaimono.db.entity.BeaconUUID

@Dao
interface BeaconUUIDDao {
    @Insert
    fun insert(beaconUUID: BeaconUUID)

    @Query("delete from BeaconUUID")
    fun deleteAll()

    /**
     * UUID一覧を取得する（一覧全体で1行）
     */
    @Query("select * from BeaconUUID limit 1")
    fun loadAll(): BeaconUUID
}
