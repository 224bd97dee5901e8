/*
 * Room queries over the Store table: by aeonId, within a latitude and longitude box, by prefecture
 * with or without subclass, and by text pattern, plus bulk insert, delete, update and a row count.
 */
package jp.zenvolix.aeon_okaimono.db.dao

import androidx.room.*
import jp.zenvolix.aeon_okaimono.db.entity.Store

@Dao
interface StoreDao {
    @Insert
    fun insert(vararg stores: Store)

    @Delete
    fun delete(vararg stores: Store)

    @Update
    fun update(vararg stores: Store)

    @Query("delete from store")
    fun deleteAll()

    @Query("select * from Store where aeonId=:aeonId")
    fun findByAeonId(aeonId: Int): Store

    /**
     * All bounds are inclusive and need latA ≤ latB and lngA ≤ lngB; a swapped pair matches
     * nothing and gives an empty list.
     */
    @Query("select * from Store where lat >= :latA and lat <= :latB and lng >= :lngA and lng <= :lngB and not aeonId=23030")
    fun findByLocation(latA: Double, latB: Double, lngA: Double, lngB: Double): List<Store>

    @Query("select * from Store where prefId=:prefId and not aeonId=23030 order by aeonId")
    fun findByPrefId(prefId: Int): List<Store>

    @Query("select * from Store where prefId=:prefId and subclassCode=:subclassCode order by aeonId")
    fun findByPrefIdAndSubclassCode(prefId: Int, subclassCode: Int): List<Store>

    /**
     * The same q is used as a LIKE pattern for all five columns as given, so the caller adds
     * wildcards, e.g. "%駅%"; without them only whole-field matches are found.
     */
    @Query("select * from Store where (name like :q or nameKana like :q or prefName like :q or address like :q or tel like :q) and not aeonId=23030 order by aeonId")
    fun search(q: String): List<Store>

    @Query("select count(*) from Store")
    fun count(): Int
}
