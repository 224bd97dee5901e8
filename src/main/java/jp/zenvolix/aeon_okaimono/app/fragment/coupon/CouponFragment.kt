/*
 * Shows coupons as tabbed pages, one per category, and opens the coupon-use, use-history and
 * favorite screens. Coupons are reloaded on every onStart. The loading hooks onStartCouponLoading
 * and onCompleteCouponLoading hide or show the use button and rebuild the pager from
 * getCategories. Otto bus events arrive only between onResume and onPause, while the fragment is
 * registered, and every screen change is a ReplaceFragmentAction posted on that same bus. The
 * selected tab is kept in pagerCurrentItem across pauses and saved state, while a category or
 * coupon id passed in the arguments is read once and then removed.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.coupon

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.squareup.otto.Subscribe

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.coupon.CouponConfirmUseDialog
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.request.CouponUseHistoryRequest
import jp.zenvolix.aeon_okaimono.webapi.request.OtbCouponCreateRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * クーポンリスト画面
 */
class CouponFragment : CouponListParentFragment() {

    /**
     * Bundle keys: one for the saved tab index and two for the arguments read by
     * getArgumentCategory and getActiveCouponId.
     */
    companion object {
        const val STATE_PAGER_CURRENT_ITEM = "pagerCurrentItem"

        const val ARG_CATEGORY = "category"
        const val ARG_COUPON_ID = "couponId"

        /**
         * The category is always stored, 0 by default. The coupon id is stored only when non-null,
         * so a missing id reads back as the -1 default later.
         */
        fun newInstance(
            category: Int = 0,
            couponId: Int? = null
        ) = CouponFragment().apply {
            val args = Bundle()
            args.putInt(ARG_CATEGORY, category)
            if (couponId != null) {
                args.putInt(ARG_COUPON_ID, couponId)
            }
            arguments = args
        }
    }

    /**
     * Network and database work runs on this IO scope. Any view change is moved to Main with
     * withContext first.
     */
    private val scope: CoroutineScope = createCoroutineScope(Dispatchers.IO)
    private lateinit var viewPager: ViewPager
    private lateinit var adapter: CouponListPagerAdapter
    /**
     * -1 means no tab is remembered. A tab is written to saved state only when this is not -1.
     */
    private var pagerCurrentItem: Int = -1

    override fun getActiveNavigation() = MainActivity.NavigationItem.COUPON

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_coupon, container, false)

        // (再)開始時は、選択済みクーポンを一旦クリア
        viewModel.clearSelectedCoupons()

        viewPager = view.findViewById(R.id.viewpager)
        // childFragmentManager makes the page fragments children of this fragment. The adapter is
        // not attached here, only after loading completes, so the pager stays empty until then.
        adapter = CouponListPagerAdapter(requireContext(), childFragmentManager)

        val tabLayout = view.findViewById<TabLayout>(R.id.tablayout)
        // The tab titles come from the adapter's getPageTitle once an adapter is set on the pager.
        tabLayout.setupWithViewPager(viewPager)

        view.findViewById<View>(R.id.button_menu).setOnClickListener {
            val action = MainActivity.DrawerMenuAction.OPEN
            BusHolder.get().post(action)
        }

        view.findViewById<View>(R.id.button_favorite).setOnClickListener {
            val fragment: BaseFragment = CouponFavoriteFragment()

            val action = ReplaceFragmentAction(fragment)
            BusHolder.get().post(action)
        }

        view.findViewById<View>(R.id.button_use_history).setOnClickListener {
            getCouponUseHistory()
        }

        view.findViewById<View>(R.id.button_use_coupon).setOnClickListener {
            useCoupon()
        }

        return view
    }

    override fun onStart() {
        super.onStart()

        // 最新化
        loadCoupons()
    }

    override fun onResume() {
        super.onResume()

        // Registering here and unregistering in onPause means the @Subscribe handlers below run
        // only while this fragment is resumed.
        BusHolder.get().register(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // This runs after onCreateView and before onStart, so the restored index is in place
        // before loadCoupons is called.
        savedInstanceState?.let { state ->
            pagerCurrentItem = state.getInt(STATE_PAGER_CURRENT_ITEM, -1)
        }
    }

    override fun onSaveInstanceState(state: Bundle) {
        super.onSaveInstanceState(state)

        // onPause has already copied the pager's current item by the time state is saved.
        if (pagerCurrentItem != -1) {
            state.putInt(STATE_PAGER_CURRENT_ITEM, pagerCurrentItem)
        }
    }

    override fun onPause() {
        super.onPause()

        BusHolder.get().unregister(this)

        // Remember the visible tab so the next completed load can select it again.
        pagerCurrentItem = viewPager.currentItem
    }

    override fun onStartCouponLoading() {
        // 読み込み中はボタンを表示しない
        dismissButtonUseCoupon()

        showLoadingLayer()
    }

    override fun onCompleteCouponLoading() {
        hideLoadingLayer()

        // The categories setter calls notifyDataSetChanged. The adapter is then reassigned so the
        // tabs are rebuilt for the new list.
        adapter.categories = getCategories()
        viewPager.adapter = adapter

        // An argument category takes priority over the remembered tab. If categories holds three
        // entries and the argument matches the third, pagerCurrentItem becomes 2. If it matches
        // none, indexOf gives -1 and the next check leaves the pager where it is.
        getArgumentCategory()?.let {
            pagerCurrentItem = adapter.getPositionByCategory(it)
        }

        if (pagerCurrentItem != -1) {
            viewPager.currentItem = pagerCurrentItem
        }

        showButtonUseCoupon()
    }

    /**
     * The visibility change is posted through the IO scope to Main. If the view is already gone,
     * view is null and nothing happens.
     */
    private fun showButtonUseCoupon() {
        scope.launch {
            withContext(Dispatchers.Main) {
                view?.findViewById<View>(R.id.layout_button_use_coupon)?.let {
                    it.visibility = View.VISIBLE
                }
            }
        }
    }
    private fun dismissButtonUseCoupon() {
        scope.launch {
            withContext(Dispatchers.Main) {
                view?.findViewById<View>(R.id.layout_button_use_coupon)?.let {
                    it.visibility = View.GONE
                }
            }
        }
    }

    // 引数で指定されたカテゴリを取得し、引数からは削除する
    private fun getArgumentCategory() : Int? {
        // A missing key reads as -1. The key is removed whether or not it was found, so only the
        // first completed load after creation jumps to the argument's tab. Because newInstance
        // always stores a category (0 by default), that first load looks up category 0's position.
        arguments?.let { args ->
            var category = args.getInt(ARG_CATEGORY, -1)
            args.remove(ARG_CATEGORY)
            if (category != -1) {
                return category
            }
        }
        return null
    }

    private fun useCoupon() {
        // An empty result from getRestrictionCoupons(true) leads straight to the create request.
        // Otherwise the user first picks coupons in CouponSelectFragment.
        if (getRestrictionCoupons(true).isEmpty()) {
            scope.launch {
                withContext(Dispatchers.Main) {
                    // The progress dialog is shown and a 100 ms pause follows on Main before the
                    // IO work starts.
                    showProgressDialog()
                    delay(100)
                }

                // Two clients are used: the default one only refreshes the access token, and the
                // one built with the "cloudRunBaseUrl" key sends the create request.
                val refreshClient = WebAPIClient.get(requireContext())
                val client = WebAPIClient.get(requireContext(), "cloudRunBaseUrl")

                val request = OtbCouponCreateRequest()

                val database = AppDatabase.getDatabase(requireContext())

                val propertyDao = database.devicePropertyDao()
                val memberDao = database.memberDao()

                val preferenceSettings = PreferenceManager.getDefaultSharedPreferences(requireContext())
                val editor = preferenceSettings.edit()

                val device_key = propertyDao.getValue("device_key")
                val secret_key = propertyDao.getValue("secret_key")
                // Without a stored member the request is not sent, and the spinner closes.
                val member = memberDao.load()
                    ?: return@launch withContext(Dispatchers.Main) { dismissProgressDialog() }

                request.app_id = member.appId
                request.device_key = device_key
                request.secretKey = secret_key
                // The string kept from the previous call is sent back as before_otb. On the first
                // call nothing is stored, so it is null.
                request.before_otb = preferenceSettings.getString("OTB_STRING", null)
                // Both coupon lists are sent empty.
                request.coupon = ArrayList()
                request.spcoupon = ArrayList()

                // アクセストークン更新
                refreshClient.refreshAccessToken()

                viewModel.invalidateCoupons()
                delay(100)

                val result = client.couponOtbCreate(request)

                // The stored string is replaced with the one just returned, so the next call sends
                // it as before_otb. apply writes it to storage asynchronously.
                editor.remove("OTB_STRING")
                editor.putString("OTB_STRING", result.otbString)
                editor.apply()

                // The dialog is closed on Main, then the returned otbPath and otbString are handed
                // to CouponOtbFragment.
                withContext(Dispatchers.Main) {
                    dismissProgressDialog()

                    val fragment = CouponOtbFragment.newInstance(result.otbPath, result.otbString)
                    val action = ReplaceFragmentAction(fragment)
                    BusHolder.get().post(action)
                }
            }
        } else {
            // 利用クーポン選択
            val fragment = CouponSelectFragment()
            val action = ReplaceFragmentAction(fragment)
            BusHolder.get().post(action)
        }
    }

    /**
     * Like getArgumentCategory, this reads the id once and removes it, treating -1 as absent, so a
     * second call returns null.
     */
    override fun getActiveCouponId(): Int? {
        arguments?.let { args ->
            var couponId = args.getInt(ARG_COUPON_ID, -1)
            args.remove(ARG_COUPON_ID)
            if (couponId != -1) {
                return couponId
            }
        }
        return null
    }

    /**
     * Drops the argument id without reading it.
     */
    override fun consumeActiveCouponId() {
        arguments?.let {
            it.remove(ARG_COUPON_ID)
        }
    }

    // 履歴リスト取得
    private fun getCouponUseHistory(){
        // The client and the request are built on the calling thread. Only the database and
        // network work runs inside the IO coroutine.
        val client = WebAPIClient.get(requireContext(), "cloudRunBaseUrl")

        val request = CouponUseHistoryRequest()

        scope.launch {
            withContext(Dispatchers.Main) {
                showProgressDialog()
                delay(100)
            }

            val database = AppDatabase.getDatabase(requireContext())

            val propertyDao = database.devicePropertyDao()
            val memberDao = database.memberDao()

            val device_key = propertyDao.getValue("device_key")
            val secret_key = propertyDao.getValue("secret_key")
            val member = memberDao.load()
                ?: return@launch withContext(Dispatchers.Main) { dismissProgressDialog() }

            request.app_id = member.appId
            request.device_key = device_key
            request.secretKey = secret_key

            // 利用クーポン履歴取得
            val result = client.couponUseHistory(request)

            // A null couponList becomes an empty list, so the history screen always gets a list.
            val coupons = result.couponList ?: ArrayList()
            withContext(Dispatchers.Main) {
                dismissProgressDialog()

                val fragment = CouponUseHistoryListFragment.newInstance(coupons)
                val action = ReplaceFragmentAction(fragment)
                BusHolder.get().post(action)
            }
        }
    }

    /**
     * イベント : クーポン詳細遷移
     */
    @Subscribe
    fun onEnterCouponDetail(action: CouponListFragment.ActionCouponTerms) {
        // The work is done by openCouponDetail, which this handler calls with the tapped coupon.
        openCouponDetail(action.coupon)
    }

    /**
     * イベント : クーポンお気に入り遷移
     */
    @Subscribe
    fun onEnterCouponFavorite(action: CouponListFragment.ActionCouponFavorite) {
        changeCouponFavorite(action.coupon, action.isAdd)
    }

    /**
     * イベント : クーポン使用確定
     */
    @Subscribe
    fun onEnterCouponConfirmUseDialog(result: CouponConfirmUseDialog.CouponConfirmUseResult) {
        // Passes both the chosen coupons and groupNumMap on to updateCouponAsUse.
        updateCouponAsUse(result.coupons, result.groupNumMap)
    }

    /**
     * Each category entry gives one page, a CouponListFragment built with false and that category.
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed state.
     */
    class CouponListPagerAdapter(
        var context: Context,
        fragmentManager: FragmentManager
    ) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Assigning a new list notifies the pager, so the tab count and titles follow the list.
         */
        var categories: List<Int> = listOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItem(position: Int): Fragment {
            return CouponListFragment.newInstance(false, categories[position])
        }

        override fun getCount(): Int {
            return categories.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // A position past the end of the list gets no title instead of an index error.
            if (position >= categories.size) {
                return null
            }

            return getCategoryName(categories[position])
        }

        private fun getCategoryName(category: Int): String {
            // Any category not listed here falls back to the "other" label.
            return when (category) {
                Coupon.Category.ALL -> context.getString(R.string.label_coupon_category_all)
                Coupon.Category.FOOD -> context.getString(R.string.label_coupon_category_food)
                Coupon.Category.HOME -> context.getString(R.string.label_coupon_category_living)
                Coupon.Category.FASHION -> context.getString(R.string.label_coupon_category_clothing)
                Coupon.Category.BEAUTY -> context.getString(R.string.label_coupon_category_cosmetics)
                Coupon.Category.SPECIALTY_SHOP -> context.getString(R.string.label_coupon_category_specialty_shop)
                Coupon.Category.DAILY_GOODS -> context.getString(R.string.label_coupon_category_daily_goods)
                Coupon.Category.HOME_FASHION -> context.getString(R.string.label_coupon_category_home_fashion)
                Coupon.Category.DRINK -> context.getString(R.string.label_coupon_category_drink)
                Coupon.Category.SNACK -> context.getString(R.string.label_coupon_category_snack)
                Coupon.Category.FOOD_OTHER -> context.getString(R.string.label_coupon_category_food_other)
                Coupon.Category.EC_NETSUPER -> context.getString(R.string.label_coupon_category_ec_netsuper)
                else -> context.getString(R.string.label_coupon_category_other)
            }
        }

        /**
         * Returns the first matching index, or -1 when the category is not in the current list.
         */
        fun getPositionByCategory(category: Int) : Int {
            return categories.indexOf(category)
        }

    }

}
