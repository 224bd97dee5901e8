/*
 * Room access to the Movie table: single-row insert, clearing every row, and reading all rows
 * ordered by sort.
 */
package jp.zenvolix.aeon_okaimono.db.dao

import androidx.room.*
import jp.zenvolix.aeon_okaimono.db.entity.Movie

@Dao
interface MovieDao {
    @Insert
    fun insert(movie: Movie)

    @Query("delete from Movie")
    fun deleteAll()

    @Query("select * from Movie order by sort")
    fun loadAll(): List<Movie>
}
