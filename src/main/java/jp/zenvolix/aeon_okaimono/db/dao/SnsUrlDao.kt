/*
 * Room data access for SnsUrl rows. The save method reads the row for a type and corporation code,
 * then deletes, inserts or updates it inside one transaction, which keeps at most one row per
 * pair. The two queries return that one row, or all of a code's rows ordered by type.
 */
package jp.zenvolix.aeon_okaimono.db.dao

import androidx.room.*
import jp.zenvolix.aeon_okaimono.db.entity.SnsUrl

@Dao
interface SnsUrlDao {
    @Insert
    fun insert(snsUrl: SnsUrl)

    @Delete
    fun delete(snsUrl: SnsUrl)

    @Update
    fun update(snsUrl: SnsUrl)

    /**
     * 種別・運用法人コードごとのURLを保存する。URLが空なら行を削除し、その種別は表示されない。
     */
    @Transaction
    fun save(type: Int, corporationCode: String, url: String?) {
        val snsUrl = loadByTypeAndCorporationCode(type, corporationCode)
        if (url.isNullOrEmpty()) {
            snsUrl?.let { delete(it) }
        } else if (snsUrl == null) {
            // id 0 は自動採番
            insert(SnsUrl(0, type, corporationCode, url))
        } else {
            // Only the url changes and the row keeps its id, so update, which matches by id,
            // rewrites this same row.
            snsUrl.url = url
            update(snsUrl)
        }
    }

    @Query("select * from SnsUrl where type=:type and corporationCode=:corporationCode limit 1")
    fun loadByTypeAndCorporationCode(type: Int, corporationCode: String): SnsUrl?

    @Query("select * from SnsUrl where corporationCode=:corporationCode order by type")
    fun loadByCorporationCode(corporationCode: String): List<SnsUrl>
}
