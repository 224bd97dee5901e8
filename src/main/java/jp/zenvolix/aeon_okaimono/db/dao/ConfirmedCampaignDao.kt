/*
 * Room DAO for the ConfirmedCampaign table: insert one row, delete every row, and read all rows in
 * no set order.
 */
package jp.zenvolix.aeon_okaimono.db.dao

import androidx.room.*
import jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCampaign

@Dao
interface ConfirmedCampaignDao {
    @Insert
    fun insert(confirmedCampaign: ConfirmedCampaign)

    @Query("delete from ConfirmedCampaign")
    fun deleteAll()

    @Query("select * from ConfirmedCampaign")
    fun loadAll(): List<ConfirmedCampaign>
}
