/*
 * Holds coupon state for the screens: a map of the coupons the user has selected, each with a use
 * count; the explanatory messages from the last fetch; and a cached coupon list fetched from the
 * web API that is reused for up to ten minutes. getCoupons and getNewCouponsCount reload through a
 * mutex when the cache is stale, and a load also counts coupons whose keys are not yet stored as
 * confirmed in the local database. confirmNewCoupons rewrites those confirmed records from the
 * current list, and invalidateCoupons forces the next read to reload.
 */
package jp.zenvolix.aeon_okaimono.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.Date
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCoupon
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CouponViewModel(application: Application) : AndroidViewModel(application) {
    /*
     * Selected coupons
     */
    private val selectedCouponKeyMap = HashMap<String, Pair<Coupon, Int>>()

    fun selectCoupon(couponKey: String, coupon: Coupon, useNum: Int) {
        selectedCouponKeyMap[couponKey] = Pair(coupon, useNum)
    }

    fun deselectCoupon(couponKey: String) {
        selectedCouponKeyMap.remove(couponKey)
    }

    fun isCouponSelected(couponKey: String): Boolean {
        return selectedCouponKeyMap.containsKey(couponKey)
    }

    /**
     * Returns false as soon as any selected coupon is unused (useFlg 0) or in the specialty shop
     * category, and true otherwise, including when nothing is selected.
     */
    fun isOnlyUsedCouponSelected(): Boolean {
        selectedCouponKeyMap.values.forEach {
            var isUnusedOrSpecialtyShop = false
            if (it.first.useFlg == 0) {
                isUnusedOrSpecialtyShop = true
            } else if (it.first.couponCategory == Coupon.Category.SPECIALTY_SHOP) {
                isUnusedOrSpecialtyShop = true
            }
            if (isUnusedOrSpecialtyShop)
                return false
        }
        return true
    }

    fun clearSelectedCoupons() {
        selectedCouponKeyMap.clear()
    }

    /**
     * Hands out the same map the view model uses, so callers that change it change the selection.
     */
    fun getSelectedCouponMap(): HashMap<String, Pair<Coupon, Int>> {
        return this.selectedCouponKeyMap
    }

    fun getSelectedCoupon(): ArrayList<Coupon> {
        val coupons = ArrayList<Coupon>()

        selectedCouponKeyMap.values.forEach {
            coupons.add(it.first)
        }

        return coupons
    }

    /*
     * TextExplain
     */
    private val textExplainMap = HashMap<String, String>()

    companion object {
        const val MAIN_MESSAGE   = "mainMessage"
        const val SUPPLE_MESSAGE = "suppleMessage"
        // Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
        private const val CACHE_EXPIRES = 10L*60L*1000L
    }

    val checkCouponMainMessage: String?
        get() {
            return textExplainMap[MAIN_MESSAGE]
        }

    val checkCouponSuppleMessage: String?
        get() {
            return textExplainMap[SUPPLE_MESSAGE]
        }

    /*
     * Coupons
     */
    private var coupons: List<Coupon>? = null
    private var couponsLastLoad: Long = 0 // ms
    private var newCouponsCount: Int = 0

    /**
     * True while the last load is at most 600000 ms old; a couponsLastLoad of 0 always makes it
     * false, which forces a load.
     */
    private val isValidCache: Boolean
        get() = ((System.currentTimeMillis() - CACHE_EXPIRES) <= couponsLastLoad)

    // One load at a time: a caller that comes during a load waits and takes its result.
    private val loadLock = Mutex()

    private suspend fun loadIfStale() = loadLock.withLock {
        if (!isValidCache)
            loadCoupons()
    }

    suspend fun getCoupons(): List<Coupon> {
        loadIfStale()
        // loadCoupons assigns coupons in the same step as couponsLastLoad, so once a load has
        // finished this is set.
        return coupons!!
    }

    suspend fun getNewCouponsCount(): Int {
        loadIfStale()
        return newCouponsCount
    }

    private suspend  fun loadCoupons() {
        val db     = AppDatabase.getDatabase(getApplication())
        val client = WebAPIClient.get(getApplication())

        val response = client.couponStocks()

        textExplainMap[MAIN_MESSAGE]   = response.couponSelectMessage
        textExplainMap[SUPPLE_MESSAGE] = response.couponSelectMessageSupple

        val newCoupons = response.coupons ?: emptyList()

        var newCoupCnt = 0
        // A coupon counts as new when its key is absent from the confirmed records: with keys A, B
        // and C and only B confirmed, the count is 2; coupons repeating an unconfirmed key are
        // each counted.
        val confirmedCoupons =  db.confirmedCouponDao().loadByCouponIds(newCoupons.map { it.getKey() })
        confirmedCoupons.map<ConfirmedCoupon, String?> { it.couponId }
                .let {
                    val set = HashSet(it)
                    newCoupons.forEach { coupon ->
                        if (!set.contains(coupon.getKey()))
                            newCoupCnt++
                    }
                }
        coupons           = newCoupons
        newCouponsCount   = newCoupCnt
        // The timestamp is written last, so if the fetch or query throws, the cache stays stale
        // and the next call tries again.
        couponsLastLoad    = System.currentTimeMillis()
    }

    suspend fun confirmNewCoupons() {
        if (getNewCouponsCount() == 0) {
            return // nothing to do
        }

        val db      = AppDatabase.getDatabase(getApplication())
        val coupDAO = db.confirmedCouponDao()

        // If the cache expired after the count check, this call reloads, and the records written
        // below come from the newer list.
        val coupons = getCoupons()

        // Deletes every confirmed record and inserts each current key once, even when several
        // coupons share a key, so keys no longer offered drop out.
        db.runInTransaction {
            coupDAO.deleteAll()
            val coupKeySet = HashSet<String>()
            coupons.forEach {
                if (!coupKeySet.contains(it.getKey())) {
                    coupDAO.insert(ConfirmedCoupon(it.getKey(), Date()))
                    coupKeySet.add(it.getKey())
                }
            }
        }

        // Cleared without a reload, so the count reads 0 until the cache expires and the next load
        // recounts.
        newCouponsCount = 0
    }

    /**
     * A zero timestamp makes isValidCache false, so the next getter fetches again.
     */
    fun invalidateCoupons() {
        coupons = null
        newCouponsCount = 0
        couponsLastLoad = 0
    }
}
