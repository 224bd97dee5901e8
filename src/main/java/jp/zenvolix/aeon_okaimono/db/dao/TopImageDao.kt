/*
 * Room access to TopImage rows: bulk insert, delete, update and clear, while loadAll returns every
 * row in ascending sortOrder.
 */
package jp.zenvolix.aeon_okaimono.db.dao

import androidx.room.*
import jp.zenvolix.aeon_okaimono.db.entity.TopImage

@Dao
interface TopImageDao {
    @Insert
    fun insert(vararg value: TopImage)

    @Delete
    fun delete(vararg value: TopImage)

    @Update
    fun update(vararg value: TopImage)

    @Query("delete from TopImage")
    fun deleteAll()

    @Query("select * from TopImage order by sortOrder")
    fun loadAll(): List<TopImage>
}
