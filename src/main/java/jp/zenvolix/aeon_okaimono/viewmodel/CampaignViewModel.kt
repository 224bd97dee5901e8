/*
 * Caches the server's campaign list for one hour, along with a count of new campaigns found by
 * comparing it against the confirmed campaigns stored in the local database. getCampaigns and
 * getNewCampaignsCount reload both values once the cache has expired. confirmNewCampaigns
 * overwrites the stored set with the current list, and invalidateCampaigns forces the next read to
 * reload.
 */
package jp.zenvolix.aeon_okaimono.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCampaign
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.result.Campaign

class CampaignViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * One hour in milliseconds.
         */
        private const val CACHE_EXPIRES = 60 * 60 * 1000L
    }

    // キャッシュ
    private var campaignLastLoad = 0L
    private var campaigns: List<Campaign>? = null
    private var newCampaignsCount = 0

    private fun isValidCache(): Boolean {
        // A campaignLastLoad of 0 keeps this false, so the first access always loads.
        return System.currentTimeMillis() - CACHE_EXPIRES <= campaignLastLoad
    }

    private suspend fun loadCampaigns() {
        val appDatabase = AppDatabase.getDatabase(getApplication())
        val dao = appDatabase.confirmedCampaignDao()
        val webAPIClient = WebAPIClient.get(getApplication())
        val confirmedCampaigns = dao.loadAll()
        // Keyed by campaign ID; a repeated ID keeps the last row read.
        val confirmedCampaignsMap = HashMap<Int?, ConfirmedCampaign>()
        for (confirmedCampaign in confirmedCampaigns) {
            confirmedCampaignsMap[confirmedCampaign.campaignId] = confirmedCampaign
        }

        // サーバーから取得する
        val result = webAPIClient.campaignStocks()
        // A null list from the server is treated as empty, which makes the count 0.
        val campaigns = result.campaigns ?: ArrayList()

        // 新着キャンペーン数を数える
        // 新着キャンペーンとは、それ以前に取得されたことのないキャンペーン、
        // もしくはそれ以前に応募不可能だったキャンペーンのうち、応募可能な状態に変化したキャンペーン
        var newCampaignsCount = 0
        // A campaign counts if its ID is not stored, or if it was stored as not CAN_APPLY and is
        // now CAN_APPLY; it does not count if it was stored as CAN_APPLY or is still not
        // CAN_APPLY.
        for (campaign in campaigns) {
            // それ以前に取得されていた場合、応募不可能から応募可能に変化しているかどうかを確認する
            if (confirmedCampaignsMap.containsKey(campaign.id)) {
                val confirmedCampaign = confirmedCampaignsMap[campaign.id]
                        ?: continue

                if (confirmedCampaign.entryState == Campaign.EntryState.CAN_APPLY) {
                    continue
                }

                if (campaign.entryState != Campaign.EntryState.CAN_APPLY) {
                    continue
                }
            }

            ++newCampaignsCount
        }

        this.campaigns = campaigns
        this.newCampaignsCount = newCampaignsCount

        // Set only after the fetch succeeds, so if campaignStocks throws, the cache stays expired
        // and the next call retries.
        campaignLastLoad = System.currentTimeMillis()
    }

    suspend fun getCampaigns(): List<Campaign> {
        if (!isValidCache()) {
            loadCampaigns()
        }
        return campaigns!!
    }

    suspend fun getNewCampaignsCount(): Int {
        if (!isValidCache()) {
            loadCampaigns()
        }

        return newCampaignsCount
    }

    /**
     * 現在取得中のキャンペーンを確認済みとして保存する
     * newCampaignsCount は自動的に0にリセットされる
     */
    suspend fun confirmNewCampaigns() {
        val appDatabase = AppDatabase.getDatabase(getApplication())
        val dao = appDatabase.confirmedCampaignDao()
        // Loaded before the transaction because the runInTransaction block cannot suspend.
        val campaigns = getCampaigns()

        appDatabase.runInTransaction {
            // Replaces the stored set entirely, so campaigns no longer returned are forgotten.
            dao.deleteAll()

            // Keeps only the first occurrence of a duplicated ID.
            val campaignIdSet = HashSet<Int>()

            for (campaign in campaigns) {
                val id = campaign.id!!
                if (campaignIdSet.contains(id)) {
                    continue
                }

                dao.insert(ConfirmedCampaign(
                        id,
                        campaign.entryState,
                        campaign.entryPossibleCount))
                campaignIdSet.add(id)
            }
        }

        // The cache timestamp is left alone, so no reload follows.
        newCampaignsCount = 0
    }

    /**
     * キャッシュを破棄し、次回アクセス時にサーバーから再取得させる
     */
    fun invalidateCampaigns() {
        campaignLastLoad = 0L
        campaigns = null
        newCampaignsCount = 0
    }
}
