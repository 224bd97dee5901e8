/*
 * Room DAO for DataVersion rows looked up by type. It offers plain insert, delete and update,
 * lookups by type or by type and subType, and a save that inserts or updates inside a single
 * transaction.
 */
package jp.zenvolix.aeon_okaimono.db.dao

import androidx.room.*
import java.util.Date
import jp.zenvolix.aeon_okaimono.db.entity.DataVersion

@Dao
interface DataVersionDao {
    @Insert
    fun insert(vararg entity: DataVersion)

    @Delete
    fun delete(vararg entity: DataVersion)

    @Update
    fun update(vararg entity: DataVersion)

    /**
     * データ種別のバージョンを保存する（種別ごとに1件、既存なら上書き）
     */
    @Transaction
    fun save(type: Int, subType: String?, version: String?, path: String?, lastUpdate: Date): DataVersion {
        val dataVersion = DataVersion(type, subType, version, path, lastUpdate)
        // Existence is checked by type alone, ignoring subType, so a new subType of an existing
        // type goes to update instead of insert.
        if (loadByType(type) == null) {
            insert(dataVersion)
        } else {
            update(dataVersion)
        }
        // Returns the entity built here, not a row read back from the table.
        return dataVersion
    }

    @Query("select * from DataVersion where type=:type limit 1")
    fun loadByType(type: Int): DataVersion?

    @Query("select * from DataVersion where type=:type and subType=:subType limit 1")
    fun loadByTypeAndSubType(type: Int, subType: String): DataVersion?
}
