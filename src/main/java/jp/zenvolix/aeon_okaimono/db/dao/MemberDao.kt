/*
 * Room access to the Member table: save clears the table and then inserts in one transaction, so a
 * failed insert keeps the old rows; load returns the first row, or null when the table is empty.
 */
package jp.zenvolix.aeon_okaimono.db.dao

import androidx.room.*
import jp.zenvolix.aeon_okaimono.db.entity.Member

@Dao
interface MemberDao {
    @Insert
    fun insert(member: Member)

    @Delete
    fun delete(member: Member)

    @Update
    fun update(member: Member)

    /**
     * 会員情報を保存する（会員は常に1件のみ保持する）
     */
    @Transaction
    fun save(member: Member) {
        deleteAll()
        insert(member)
    }

    @Query("delete from Member")
    fun deleteAll()

    @Query("select * from Member limit 1")
    fun load(): Member?
}
