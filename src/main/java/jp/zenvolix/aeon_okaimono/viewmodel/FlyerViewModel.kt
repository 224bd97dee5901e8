/*
 * Tracks, for each of the member's favorite stores, whether a flyer exists and whether its
 * last-updated date differs from the one saved on the device. isFlyerExists and isFlyerChanged
 * reload everything through loadFlyerStates once the cache is older than CACHE_EXPIRES, and
 * setFlyerState fills the maps and raises flyerChanged. confirmFlyerChange then saves the current
 * dates to SharedPreferences, so later loads compare against them.
 */
package jp.zenvolix.aeon_okaimono.viewmodel

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import java.util.Date
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient

class FlyerViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val PREF_NAME = "flyer_preferences"
        /**
         * This is 7,200,000 ms, so a load at time T stays valid until T plus this amount.
         */
        const val CACHE_EXPIRES = 1000 * 60 * 60 * 2L    // 2時間でキャッシュ期限とする
    }

    private var storeAeonIds: MutableList<Int>? = null

    private var lastLoaded = 0L

    // 対象のAEON番号のチラシの有無を保持
    private val flyerExists = mutableMapOf<Int, Boolean>()

    // 対象のAEON番号のチラシの最終更新日を保持し、端末内の前回保存日と異なった場合は更新あり
    private val flyerLastUpdated = mutableMapOf<Int, Date?>()
    /**
     * Once set, it stays true across reloads until confirmFlyerChange clears it.
     */
    private var flyerChanged = false

    private fun getPreferenceKey(aeonId: Int) = "lastUpdated${aeonId}"

    private suspend fun loadFlyerStates() {
        // The store list is rebuilt only on the first load or after invalidateStores; other
        // reloads reuse it.
        if (storeAeonIds == null) {
            storeAeonIds = mutableListOf()
            AppDatabase.getDatabase(getApplication()).memberDao().load()?.let { member ->
                val preferences = getSharedPreferences()
                val storedStores = preferences.all
                member.favoriteStores?.forEach { aeonId ->
                    storeAeonIds?.add(aeonId)
                    storedStores.remove(getPreferenceKey(aeonId))
                }
                // Any keys left here belong to stores that are no longer favorites, so their saved
                // dates are removed.
                if (storedStores.isNotEmpty()) {
                    preferences.edit().let { editor ->
                        storedStores.keys.forEach { editor.remove(it) }
                        editor.apply()
                    }
                }
            }
        }

        WebAPIClient.get(getApplication()).let { client ->
            storeAeonIds?.forEach { aeonId ->
                try {
                    client.storeFlyerExists(aeonId).let { data ->
                        setFlyerState(aeonId, data.flyer == 1, data.lastUpdatedAt)
                    }
                } catch (e: Exception) {
                    Log.e("FlyerViewModel", e.message, e)
                    // A failed request counts as no flyer, and any earlier flyerLastUpdated entry
                    // for the store is left in place.
                    setFlyerState(aeonId, false, null)
                }
            }
        }
        // This is set even when some requests failed, so those stores are not retried until the
        // cache expires.
        lastLoaded = System.currentTimeMillis()
    }

    private fun getSharedPreferences(): SharedPreferences {
        return getApplication<Application>().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    private fun setFlyerState(aeonId: Int, exists: Boolean, lastUpdatedAt: Date?) {
        flyerExists[aeonId] = exists

        lastUpdatedAt?.let {
            // A store with no saved date reads 0 here and so always counts as changed.
            if (getSharedPreferences().getLong(getPreferenceKey(aeonId), 0) != lastUpdatedAt.time)
                flyerChanged = true
            flyerLastUpdated[aeonId] = it
        }
    }

    fun isFlyerStateValid() = System.currentTimeMillis() - CACHE_EXPIRES < lastLoaded

    fun invalidateStores() {
        storeAeonIds = null
        lastLoaded = 0
    }

    suspend fun isFlyerExists(aeonId: Int): Boolean {
        if (!isFlyerStateValid())
            loadFlyerStates()
        return flyerExists[aeonId] ?: false
    }

    suspend fun isFlyerChanged(): Boolean {
        if (!isFlyerStateValid())
            loadFlyerStates()
        return flyerChanged
    }

    fun confirmFlyerChange() {
        flyerChanged = false

        getSharedPreferences().edit().let {
            flyerLastUpdated.forEach { (aeonId, lastUpdatedAt) ->
                it.putLong(getPreferenceKey(aeonId), lastUpdatedAt!!.time)
            }
            it.apply()
        }
    }
}
