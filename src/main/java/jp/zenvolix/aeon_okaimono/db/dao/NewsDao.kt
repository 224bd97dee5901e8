/*
 * Room access to the News table. Both home queries match type and homeFixFlg, skip rows whose
 * homeClosed is 1 and order by sortOrder; loadHomeImportantNews keeps only the first such row or
 * null. saveAsHomeClosed sets that flag for one id, and saveAsRead sets the readFlg that
 * countUnread tests against 1.
 */
package jp.zenvolix.aeon_okaimono.db.dao

import androidx.room.*
import jp.zenvolix.aeon_okaimono.db.entity.News

@Dao
interface NewsDao {
    @Insert
    fun insert(news: News)

    @Delete
    fun delete(news: News)

    @Update
    fun update(news: News)

    @Query("select * from News order by sortOrder")
    fun loadAll(): List<News>

    /**
     * ホームに固定表示する重要なお知らせ（閉じたものを除く先頭の1件）
     */
    @Query("select * from News where type=:type and homeFixFlg=:homeFixFlg and (homeClosed is null or homeClosed != 1) order by sortOrder limit 1")
    fun loadHomeImportantNews(type: Int, homeFixFlg: Int): News?

    /**
     * ホームに固定表示するお知らせ（閉じたものを除く）
     */
    @Query("select * from News where type=:type and homeFixFlg=:homeFixFlg and (homeClosed is null or homeClosed != 1) order by sortOrder")
    fun loadHomeNews(type: Int, homeFixFlg: Int): List<News>

    @Query("select count(*) from News where readFlg != 1")
    fun countUnread(): Int

    @Query("update News set readFlg=1 where id=:id")
    fun saveAsRead(id: Long)

    @Query("update News set homeClosed=1 where id=:id")
    fun saveAsHomeClosed(id: Long)
}
