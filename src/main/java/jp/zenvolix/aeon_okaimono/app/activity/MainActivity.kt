/*
 * Hosts every feature screen in one container and keeps the bottom navigation, the drawer and the
 * badges in step with it, while pushing the signed-in member's profile to Braze and scheduling
 * background beacon work. onCreate asks for permissions, then on an IO coroutine loads the member
 * and sends Braze identity and attributes, each guarded by its own counter in default
 * SharedPreferences so it is sent only while that counter is 0. onCreate also schedules the beacon
 * worker and shows HomeFragment. Screen changes all pass through replaceMainFragment, reached from
 * the navigation buttons, from bus events received only between onResume and onPause, and from a
 * URL scheme string stored in preferences. Every switch and back-stack change re-reads the shown
 * BaseFragment to set the selected button and whether the navigation bar is visible.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.transition.TransitionInflater
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf

import com.braze.Braze
import com.braze.enums.Gender
import com.braze.enums.NotificationSubscriptionType
import com.braze.events.ContentCardsUpdatedEvent
import com.braze.events.IEventSubscriber
import com.squareup.otto.Subscribe

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.dialog.PermissionSettingDialog
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.app.fragment.BeaconContentsFragment
import jp.zenvolix.aeon_okaimono.app.fragment.FlyerFragment
import jp.zenvolix.aeon_okaimono.app.fragment.HomeFragment
import jp.zenvolix.aeon_okaimono.app.fragment.NewsFragment
import jp.zenvolix.aeon_okaimono.app.fragment.barcode.BarcodeFragment
import jp.zenvolix.aeon_okaimono.app.fragment.campaign.CampaignListFragment
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponFragment
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponGetFragment
import jp.zenvolix.aeon_okaimono.app.fragment.mypage.MyPageFragment
import jp.zenvolix.aeon_okaimono.app.fragment.stamp.StampListFragment
import jp.zenvolix.aeon_okaimono.app.fragment.storesearch.StoreSearchDetailFragment
import jp.zenvolix.aeon_okaimono.app.fragment.storesearch.StoreSearchFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.util.PrefectureManager
import jp.zenvolix.aeon_okaimono.util.UrlSchemeManager
import jp.zenvolix.aeon_okaimono.viewmodel.CampaignViewModel
import jp.zenvolix.aeon_okaimono.viewmodel.CouponViewModel
import jp.zenvolix.aeon_okaimono.viewmodel.FlyerViewModel
import jp.zenvolix.aeon_okaimono.webapi.APIConstants
import jp.zenvolix.aeon_okaimono.webapi.result.Beacon
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon
import jp.zenvolix.aeon_okaimono.worker.BeaconWorker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * アプリのメイン Activity。
 *
 * １つの Activity で各機能 Fragment の切り替えを行う。
 *
 */
class MainActivity : DrawerMenuActivity(), FragmentManager.OnBackStackChangedListener {

    /**
     * 下部ナビゲーションの各メニュー項目。
     */
    enum class NavigationItem {
        /**
         * Each value maps to one bottom navigation button in updateNavigationState; fragments
         * report theirs through getActiveNavigation, and a null there leaves every button
         * unselected.
         */
        HOME,       // ホーム
        FLYER,      // チラシ
        CAMPAIGN,   // キャンペーン
        COUPON,     // クーポン
        BARCODE     // バーコード
    }

    /**
     * メニュードロワーの開閉アクション。
     */
    enum class DrawerMenuAction {
        /**
         * Posted on the bus and handled by onActionDrawerMenu, where OPEN opens the left drawer
         * with animation and CLOSE closes it.
         */
        OPEN,       // 開く
        CLOSE,      // 閉じる
    }

    /**
     * バッジの更新アクション。
     * @param type バッジのタイプ
     * @param count バッジに表示する数値
     */
    class UpdateBadgeCountAction(val type: Type, val count: Int) {
        /**
         * バッジのタイプ。
         */
        enum class Type {
            /**
             * onUpdateBadgeCount sends each type to its own badge view; updateBadge then shows the
             * count when it is above 0 and hides the badge otherwise.
             */
            FLYER,      // チラシ
            CAMPAIGN,   // キャンペーン
            COUPON      // クーポン
        }
    }

    /**
     * 初回ログインチェック
     */
    companion object {
        /**
         * Set to 1 inside onCreate's coroutine, only in the run where the stored change-user
         * counter was 0 and Braze changeUser was called; this class never reads or resets it.
         */
        var FIRST_LAUNCH = 0

        /**
         * This class neither reads nor writes this value.
         */
        var FIRST_LAUNCH_TODAY = 0

        /**
         * Request codes passed to requestPermissions and matched in onRequestPermissionsResult.
         * REQUEST_NOTIFICATION is used both for the four-permission request and for the
         * three-permission request made once the one-time notification prompt has been spent.
         */
        const val REQUEST_LOCATION = 1
        const val REQUEST_BLUETOOTH = 2
        const val REQUEST_NOTIFICATION = 3
    }

    /**
     * 位置情報･Bluetooth許可リクエスト
     */
    class RequestPermission {
        companion object {
            /**
             * Preference keys. DENIED_COUNT holds the running denial count kept by
             * onRequestPermissionsResult. NOTIFICATION_FLG reads as true until checkPermission's
             * API 33+ branch first runs and stores false.
             */
            const val DENIED_COUNT = "deniedCount11.0.1"
            const val NOTIFICATION_FLG = "notification_flg11.0.1"
        }
    }

    private var contentCardsUpdatedSubscriber: IEventSubscriber<ContentCardsUpdatedEvent>? = null

    //--------------------------------------------------
    // MARK: Super overrides
    //--------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //--------------------------------------------------
        // Location
        //--------------------------------------------------
        // パーミッションチェック
        checkPermission()

        // The change-user counter is read here on the main thread and captured by the coroutine.
        // The coroutine increments and stores it only after both attribute methods return, so the
        // Braze user change happens only while the stored value is still 0.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        // 初回に来た時かどうかのメンバー変数
        var firstLaunchChangeUserFlg = prefs.getInt(FIRST_LAUNCH_CHANGE_USER_FLG, 0)

        /** 初回に来た場合 */
        // 初回ログインを制御するフラッグ
        // 初回ログイン　firstLaunchChangeUserFlg = 0
        // 本日初回ログイン　FIRST_LAUNCH_TODAY = 0
        scope.launch {
            // Runs on the IO scope because it reads the database. If no member row exists, the
            // coroutine returns before any Braze call or counter update, so the next onCreate
            // tries again from the same state.
            val db = AppDatabase.getDatabase(applicationContext)
            val member = db.memberDao().load() ?: return@launch

            // Switches Braze to the member's appId and flushes queued data immediately, before the
            // attribute methods below read currentUser.
            if (firstLaunchChangeUserFlg == 0) {
                Braze.getInstance(applicationContext).changeUser(member.appId)
                Braze.getInstance(applicationContext).requestImmediateDataFlush()

                //firstLaunch = 1　初回起動のときしか値は挿入されない
                FIRST_LAUNCH = 1
            }

            // Standard attributes go first, then custom ones; each attribute inside them has its
            // own counter key, independent of the change-user counter, so on later launches they
            // still run but skip every attribute already sent.
            setStandardAttribute(member)
            setCustomAttribute(member)

            // The counter keeps growing by one per launch that finds a member: 0, then 1, then 2.
            // Only the value 0 matters to the check above.
            firstLaunchChangeUserFlg++
            editor.putInt(FIRST_LAUNCH_CHANGE_USER_FLG, firstLaunchChangeUserFlg)
            // apply updates the in-memory preferences at once and writes to disk later, so reads
            // in this process already see the new counter.
            editor.apply()
        }

        // Work Manager
        periodWork()

        //--------------------------------------------------
        // MARK: UI
        //--------------------------------------------------

        supportFragmentManager.addOnBackStackChangedListener(this)
        // The first screen is added without a back-stack entry; replaceMainFragment also never
        // adds one while the container is empty.
        replaceMainFragment(HomeFragment(), false)

        // Home passes addBackStack false so returning home pushes no entry; the other buttons use
        // the default true. A tap on the button of the screen already shown does nothing, because
        // replaceMainFragment skips a fragment of the same class.
        findViewById<View>(R.id.button_navi_home).setOnClickListener {
            replaceMainFragment(HomeFragment(), false)
        }

        findViewById<View>(R.id.button_navi_flyer).setOnClickListener {
            replaceMainFragment(FlyerFragment())
        }

        findViewById<View>(R.id.button_navi_campaign).setOnClickListener {
            replaceMainFragment(CampaignListFragment.newInstance())
        }

        findViewById<View>(R.id.button_navi_coupon).setOnClickListener {
            replaceMainFragment(CouponFragment.newInstance())
        }

        findViewById<View>(R.id.button_navi_barcode).setOnClickListener {
            replaceMainFragment(BarcodeFragment())
        }
    }

    override fun onResume() {
        super.onResume()

        // Registered only while resumed, so drawer, fragment and badge events posted while the
        // activity is paused are not delivered to it.
        BusHolder.get().register(this)

        // Checked on every resume, not only on creation; the stored URI is removed as soon as it
        // is read, so each one is routed once.
        forwardFromUrlSchemeIfNeeded()
        // Badges are recomputed from the view models on each resume, in the background.
        updateBadgeCount()
    }

    override fun onPause() {
        super.onPause()

        BusHolder.get().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the listener keeps back-stack callbacks from reaching the destroyed activity's
        // views.
        supportFragmentManager.removeOnBackStackChangedListener(this)
        Braze.getInstance(applicationContext).removeSingleSubscription(contentCardsUpdatedSubscriber, ContentCardsUpdatedEvent::class.java)
    }

    //--------------------------------------------------
    // MARK: Public methods
    //--------------------------------------------------

    /**
     * キャンペーン用のバッジを更新する。
     * @param count 数値
     */
    fun updateCampaignBadge(count: Int) {
        // Also reached through onUpdateBadgeCount and updateBadgeCount; updateBadge touches views,
        // so callers must be on the main thread.
        updateBadge(R.id.badge_campaign, count)
    }

    /**
     * チラシ用のバッジを更新する。
     * @param count 数値
     */
    fun updateFlyerBadge(count: Int) {
        updateBadge(R.id.badge_flyer, count)
    }

    /**
     * クーポン用のバッジを更新する。
     * @param count 数値
     */
    fun updateCouponsBadge(count: Int) {
        updateBadge(R.id.badge_coupons, count)
    }

    //--------------------------------------------------
    // MARK: Event actions
    //--------------------------------------------------

    @Subscribe
    fun onActionDrawerMenu(action: DrawerMenuAction) {
        // Safe calls cover a layout without the drawer view, in which case the event is ignored.
        val drawer = findViewById<DrawerLayout>(R.id.layout_drawer)

        if (action == DrawerMenuAction.OPEN) {
            drawer?.openDrawer(Gravity.LEFT, true)
        }
        else {
            drawer?.closeDrawer(Gravity.LEFT)
        }

    }

    @Subscribe
    fun onReplaceFragmentAction(action: ReplaceFragmentAction) {
        // The event's addToBackStack becomes addBackStack here. Navigation bar visibility is set
        // from the requested fragment even when replaceMainFragment returned early because a
        // fragment of that class was already shown.
        replaceMainFragment(action.fragment, action.addToBackStack, forceReplace = action.forceReplace)
        if (action.fragment.isShowNavigation()) {
            findViewById<View>(R.id.layout_navigation).visibility = View.VISIBLE
        }
        else {
            findViewById<View>(R.id.layout_navigation).visibility = View.GONE
        }
    }

    @Subscribe
    fun onUpdateBadgeCount(action: UpdateBadgeCountAction) {
        when (action.type) {
            UpdateBadgeCountAction.Type.FLYER -> updateFlyerBadge(action.count)
            UpdateBadgeCountAction.Type.CAMPAIGN -> updateCampaignBadge(action.count)
            UpdateBadgeCountAction.Type.COUPON -> updateCouponsBadge(action.count)
        }
    }

    //--------------------------------------------------
    // MARK: Private methods
    //--------------------------------------------------

    private val scope = createCoroutineScope(Dispatchers.IO)

    /**
     * URL スキームからの Intent だった場合の処理。
     */
    private fun forwardFromUrlSchemeIfNeeded() {
        Log.d("start", "forwardFromUrlSchemeIfNeeded")
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()
        // Returns when nothing is stored under urlScheme. Otherwise the key is removed before
        // matching, so an unmatched URI is not tried again on the next resume.
        val uriString = prefs.getString("urlScheme", null) ?: return
        // URLスキームの1度処理
        editor.remove("urlScheme")
        editor.apply()

        // Only the BEACON path uses this extra, and that path requires the intent to carry
        // beaconContents; every other path ignores it.
        val beaconContent = intent.getSerializableExtra("beaconContents") as Beacon?
        val uri = Uri.parse(uriString)

        // matches returns null for a URI it does not recognise, which ends routing with no screen
        // change.
        val match = UrlSchemeManager().matches(uri) ?: return

        Log.d("pathMatch2", "pathMatch2")

        // Because this when is an expression with no else, each PathName value needs its own
        // branch here. getIntParam(0) gives the parameter at index 0 as a nullable Int: detail
        // screens accept null, while COUPON_GET and STORE_DETAIL require it with !!.
        val fragment: BaseFragment = when (match.pathName) {
            // ホーム
            UrlSchemeManager.PathName.HOME -> HomeFragment()
            // お知らせ
            UrlSchemeManager.PathName.NEWS -> NewsFragment()
            // クーポン
            UrlSchemeManager.PathName.COUPON_LIST -> CouponFragment.newInstance()
            // クーポン詳細
            UrlSchemeManager.PathName.COUPON_DETAIL -> CouponFragment.newInstance(Coupon.Category.ALL, match.getIntParam(0))
            // クーポン取得
            UrlSchemeManager.PathName.COUPON_GET -> CouponGetFragment.newInstance(match.getIntParam(0)!!)
            // クーポン一覧カテゴリ
            UrlSchemeManager.PathName.COUPON_CAT_DRINK -> CouponFragment.newInstance(category = Coupon.Category.DRINK)
            UrlSchemeManager.PathName.COUPON_CAT_SNACK -> CouponFragment.newInstance(category = Coupon.Category.SNACK)
            UrlSchemeManager.PathName.COUPON_CAT_FOOD_OTHER -> CouponFragment.newInstance(category = Coupon.Category.FOOD_OTHER)
            UrlSchemeManager.PathName.COUPON_CAT_DAILY_GOODS -> CouponFragment.newInstance(category = Coupon.Category.DAILY_GOODS)
            UrlSchemeManager.PathName.COUPON_CAT_HOME_FASHION -> CouponFragment.newInstance(category = Coupon.Category.HOME_FASHION)
            UrlSchemeManager.PathName.COUPON_CAT_BEAUTY -> CouponFragment.newInstance(category = Coupon.Category.BEAUTY)
            UrlSchemeManager.PathName.COUPON_CAT_EC_NETSUPER -> CouponFragment.newInstance(category = Coupon.Category.EC_NETSUPER)
            UrlSchemeManager.PathName.COUPON_CAT_SPECIALITY_SHOP -> CouponFragment.newInstance(category = Coupon.Category.SPECIALTY_SHOP)
            // スタンプカードタブ一覧
            UrlSchemeManager.PathName.STAMP_LIST -> StampListFragment.newInstance()
            // スタンプカード：一般
            UrlSchemeManager.PathName.STAMP_DETAIL -> StampListFragment.newInstance(stampId = match.getIntParam(0))
            // スタンプカード：ROYAL STAGE
            UrlSchemeManager.PathName.STAMP_DETAIL_ROYAL -> StampListFragment.newInstance(stampId = match.getIntParam(0), showRoyal = true)
            // お気に入り店舗（店舗検索）
            UrlSchemeManager.PathName.STORE -> StoreSearchFragment()
            // お気に入り店舗（店舗詳細）
            UrlSchemeManager.PathName.STORE_DETAIL -> StoreSearchDetailFragment.newInstance(match.getIntParam(0)!!)
            // マイページ
            UrlSchemeManager.PathName.MYPAGE -> MyPageFragment()
            // キャンペーン一覧
            UrlSchemeManager.PathName.CAMPAIGN_LIST -> CampaignListFragment.newInstance()
            // キャンペーン詳細
            UrlSchemeManager.PathName.CAMPAIGN_DETAIL -> CampaignListFragment.newInstance(campaignId = match.getIntParam(0))
            // チラシ
            UrlSchemeManager.PathName.FLYER -> FlyerFragment()
            // ビーコンにコンテントのFragment
            UrlSchemeManager.PathName.BEACON -> BeaconContentsFragment.newInstance(beaconContent!!)
        }

        // Goes through onReplaceFragmentAction so navigation bar visibility is updated too.
        // forceReplace replaces the screen even when the same fragment class is shown, so a link
        // to a different coupon, stamp card or campaign still applies its arguments.
        onReplaceFragmentAction(ReplaceFragmentAction(fragment, forceReplace = true))
    }

    /**
     * ナビゲーションのUI状態を更新する。
     * @param activeItem 新しくアクティブになるメニュー項目
     */
    private fun updateNavigationState(activeItem: NavigationItem?) {
        // All five buttons are cleared first, so at most one stays selected; a null item leaves
        // them all cleared.
        val navHome = findViewById<View>(R.id.button_navi_home)
        val navFlyer = findViewById<View>(R.id.button_navi_flyer)
        val navCampaign = findViewById<View>(R.id.button_navi_campaign)
        val navCoupon = findViewById<View>(R.id.button_navi_coupon)
        val navBarcode = findViewById<View>(R.id.button_navi_barcode)

        navHome.isSelected = false
        navFlyer.isSelected = false
        navCampaign.isSelected = false
        navCoupon.isSelected = false
        navBarcode.isSelected = false

        if (activeItem != null) {
            when (activeItem) {
                NavigationItem.HOME -> navHome.isSelected = true
                NavigationItem.FLYER -> navFlyer.isSelected = true
                NavigationItem.CAMPAIGN -> navCampaign.isSelected = true
                NavigationItem.COUPON -> navCoupon.isSelected = true
                NavigationItem.BARCODE -> navBarcode.isSelected = true
            }
        }
    }

    /**
     * メイン (#layout_main_container) の [Fragment] を置き換える。
     * @param fragment 置き換え先
     * @param addBackStack バックスタックに追加する
     * @param clearBackStack バックスタックをクリアする
     * @param forceReplace 既に同じ [Fragment] が存在した場合も置き換える
     */
    private fun replaceMainFragment(fragment: BaseFragment, addBackStack: Boolean = true, clearBackStack: Boolean = false, forceReplace: Boolean = false) {
        // すでに同じFragmentが表示されている場合は置き換えない
        val currentFragment = supportFragmentManager.findFragmentById(R.id.layout_main_container)
        // The check compares runtime classes only, so a new instance with other arguments is
        // dropped unless forceReplace is set. Example: tapping the coupon button while
        // CouponFragment shows returns here with nothing changed.
        if (currentFragment != null && currentFragment.javaClass == fragment.javaClass && !forceReplace) {
            return
        }

        // Pops every entry including the bottom one; the new fragment then becomes the root, since
        // no entry is added below when clearBackStack is true.
        if (clearBackStack) {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        // トランジション用の設定
        val transitionInflater = TransitionInflater.from(this)

        // The incoming fragment picks the style for both sides: its enterTransition and the
        // outgoing fragment's exitTransition are inflated from the same pair of resources.
        when (fragment.getTransitionStyle()) {
            BaseFragment.TransitionStyle.FADE -> {
                fragment.enterTransition = transitionInflater.inflateTransition(R.transition.fade)

                currentFragment?.exitTransition = transitionInflater.inflateTransition(R.transition.fade)
            }
            BaseFragment.TransitionStyle.SLIDE -> {
                // トランジション中にツールバーを画面外へ移動しない
                fragment.enterTransition = fragment.enterTransition.let {
                    val trans = transitionInflater.inflateTransition(R.transition.slide_enter)
                    trans.excludeTarget(R.id.toolbar, true)
                    trans
                }

                // The outgoing fragment's exitTransition is set before the commit so the replace
                // animates it out; with an empty container only the entering side gets a
                // transition.
                currentFragment?.exitTransition = transitionInflater.inflateTransition(R.transition.slide_exit).let {
                    it.excludeTarget(R.id.toolbar, true)
                    it
                }
            }
            BaseFragment.TransitionStyle.SLIDE_UP -> {
                fragment.enterTransition = transitionInflater.inflateTransition(R.transition.slide_up_enter)

                currentFragment?.exitTransition = transitionInflater.inflateTransition(R.transition.slide_up_exit)
            }
        }

        // Entries are named by the fragment class string and added only when a fragment was
        // already shown, addBackStack is true and the stack is not being cleared, so back never
        // returns to an empty container.
        val fragmentTransaction = supportFragmentManager.beginTransaction().apply {
            replace(R.id.layout_main_container, fragment)

            if (!clearBackStack && addBackStack && currentFragment != null) {
                addToBackStack(fragment.javaClass.toString())
            }
        }
        // commit runs later on the main thread, so the container still holds the old fragment at
        // this point; the navigation state is therefore taken from the new fragment object.
        fragmentTransaction.commit()

        updateNavigationState(fragment.getActiveNavigation())
    }

    /**
     * Fragment のバックスタック状態が変更された時に呼ばれる。
     */
    override fun onBackStackChanged() {
        // Covers back presses and pops, which do not pass through replaceMainFragment. Content
        // that is not a BaseFragment leaves the navigation untouched.
        val fragment = supportFragmentManager.findFragmentById(R.id.layout_main_container)
        if (fragment is BaseFragment) {
            updateNavigationState(fragment.getActiveNavigation())

            if (fragment.isShowNavigation()) {
                findViewById<View>(R.id.layout_navigation).visibility = View.VISIBLE
            }
            else {
                findViewById<View>(R.id.layout_navigation).visibility = View.GONE
            }
        }
    }

    /**
     * バッジの表示状態を初期化・更新する。
     */
    private fun updateBadgeCount() {
        //make sure tabs count are proper
        scope.launch {
            //Flyer
            val flyerModel: FlyerViewModel by viewModels()
            // The three view model calls run on the IO scope and their results reach the views
            // only inside withContext(Main). The flyer badge has no count: a change shows 1, no
            // change hides it.
            val flyerChanged = flyerModel.isFlyerChanged()

            //campaign
            val campaignModel: CampaignViewModel by viewModels()
            val newCampaignsCount = campaignModel.getNewCampaignsCount()

            //coupon
            val couponModel: CouponViewModel by viewModels()
            val newCouponsCount = couponModel.getNewCouponsCount()

            // Each update hides its badge when the count is 0 or less.
            withContext(Dispatchers.Main) {
                updateFlyerBadge(if (flyerChanged) 1 else 0)
                updateCampaignBadge(newCampaignsCount)
                updateCouponsBadge(newCouponsCount)
            }
        }
    }

    /**
     * バッジの表示更新する。
     * @param viewId バッジの View ID
     * @param count バッジに表示する数値
     */
    private fun updateBadge(viewId: Int, count: Int) {
        val badge = findViewById<TextView>(viewId)

        // Example: count 3 shows "3"; 0 or -1 hides the badge and leaves its last text in place.
        if (count > 0) {
            badge.text = count.toString()
            badge.visibility = View.VISIBLE
        }
        else {
            badge.visibility = View.GONE
        }
    }

    /**
     * Makes at most one requestPermissions call, its set chosen by API level: below 31 location
     * only; 31 and 32 location plus BLUETOOTH_SCAN; 33 and up also POST_NOTIFICATIONS the first
     * time, then location plus BLUETOOTH_SCAN afterwards. No request is made when everything in
     * that set is already granted.
     */
    private fun checkPermission() {
        // 位置情報の許可＆Bluetoothがオンかつ通知が許可されているか確認
        val locationFlg = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val bluetoothFlg = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        val notificationFlg = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()

        // 通知系のフラグ
        var isNotify =
            prefs.getBoolean(RequestPermission.NOTIFICATION_FLG, true)

        // 位置情報の許可&Bluetoothが *Android12未満のとき*
        when {
            // Branches are tried in order, so the isNotify and else branches are reached only on
            // API 33 or higher.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> {

                if (locationFlg.not()) {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ), REQUEST_LOCATION
                    )
                }
            }
            // 位置情報の許可＆Bluetoothが *Android12のとき*
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> {

                if (locationFlg.not() || bluetoothFlg.not()) {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN
                        ), REQUEST_BLUETOOTH
                    )
                }
            }
            // 位置情報の許可＆Bluetoothがオンかつ通知が許可されているか確認を 1回だけ
            // 1回目だけ通知も許可されているか確認
            isNotify -> {
                // Runs once: NOTIFICATION_FLG is stored false whether or not a request was made,
                // so later launches on API 33 and up fall to the else branch and no longer ask for
                // POST_NOTIFICATIONS here.
                if (locationFlg.not() || bluetoothFlg.not() || notificationFlg.not()) {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.POST_NOTIFICATIONS
                        ), REQUEST_NOTIFICATION
                    )
                }
                // 1度だけの通知許可を削除
                editor.putBoolean(RequestPermission.NOTIFICATION_FLG, false)
                editor.apply()
            }
            // 通知がオフの場合、位置情報の許可＆Bluetoothがオンになっているか確認
            else -> {
                // Asks for the same three permissions as the API 31 and 32 branch but under
                // REQUEST_NOTIFICATION, so its result is handled by that case of
                // onRequestPermissionsResult; index 2 is BLUETOOTH_SCAN in both arrays.
                if (locationFlg.not() || bluetoothFlg.not()) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN
                        ),
                        REQUEST_NOTIFICATION
                    )
                }
            }
        }
    }

    /**
     * パーミッションリクエスト
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The denial counter starts at 9 when nothing is stored, so the first denial makes it 10
        // and shows a prompt at once. After a prompt or a grant it becomes 0, and then ten denials
        // in a row are needed: 1, 2 and on to 10, where the tenth shows the prompt again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()

        // 位置情報・Bluetooth拒否回数
        var deniedCount = prefs.getInt(RequestPermission.DENIED_COUNT, 9)

        when (requestCode) {
            REQUEST_LOCATION -> when {
                // The system returns empty result arrays when the request is interrupted; the
                // count then stays as it was but is still written back below.
                grantResults.isEmpty() -> {
                    // もし、リクエストがキャンセルされた場合、このファイルが空白で帰る可能性がある
                }
                // Only grantResults[0], fine location, decides this case; coarse location at index
                // 1 is not looked at.
                grantResults[0] == PackageManager.PERMISSION_GRANTED -> deniedCount = 0
                else ->
                    if (++deniedCount > 9) {
                        // The location-only path shows PermissionSettingDialog with the location
                        // message; the Bluetooth and notification paths use the AlertDialog from
                        // showPermissionSettingDialog instead.
                        PermissionSettingDialog.newInstance(R.string.dialog_message_beacon_not_allow_location, false).show(
                            supportFragmentManager, "PermissionSettingDialog"
                        )
                        deniedCount = 0
                    }
            }
            REQUEST_BLUETOOTH ->
                when {
                    grantResults.isEmpty() -> {
                        // もし、リクエストがキャンセルされた場合、このファイルが空白で帰る可能性がある
                    }
                    // Index 0 is fine location and index 2 is BLUETOOTH_SCAN, matching the array
                    // built in checkPermission; both must be granted to reset the count.
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[2] == PackageManager.PERMISSION_GRANTED -> deniedCount = 0
                    else ->
                        if (++deniedCount > 9) {
                            showPermissionSettingDialog()
                            deniedCount = 0
                        }
                }
            REQUEST_NOTIFICATION -> {
                when {
                    grantResults.isEmpty() -> {
                        // もし、リクエストがキャンセルされた場合、このファイルが空白で帰る可能性がある
                    }
                    // Checks the same two indexes; in the four-permission request index 3 holds
                    // POST_NOTIFICATIONS, whose result does not change the count.
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[2] == PackageManager.PERMISSION_GRANTED -> deniedCount = 0
                    else ->
                        if (++deniedCount > 9) {
                            showPermissionSettingDialog()
                            deniedCount = 0
                        }
                }
            }
        }
        // Stored after every result, including interrupted ones.
        editor.putInt(RequestPermission.DENIED_COUNT, deniedCount)
        editor.apply()
    }

    private fun showPermissionSettingDialog() {
        // The positive button opens this app's system details screen through a package URI built
        // from the application's package name; the neutral button has no listener and only
        // dismisses the dialog.
        AlertDialog.Builder(this)
            .setMessage(R.string.dialog_message_beacon_not_allow_location_bluetooth)
            .setPositiveButton(R.string.button_setting2) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.parse("package:" + this.applicationContext.packageName)
                startActivity(intent)
            }
            .setNeutralButton(R.string.button_not_allow, null)
            .show()
    }

    private fun periodWork() {
        // Filled inside the coroutine and read only there after the loop, so no other thread
        // touches it.
        val uuidList: MutableList<String> = ArrayList()

        scope.launch {
            val db = AppDatabase.getDatabase(this@MainActivity)
            // Each UUID in the loaded record's uuid collection becomes one entry of the string
            // array handed to the worker as input data.
            val uuidCache = db.beaconUUIDDao().loadAll()
            for (s in uuidCache.uuid) {
                uuidList.add(s)//ArrayListにBeaconUUIDをぶち込む
            }

            val inputData = workDataOf(
                BeaconWorker.UUID_LIST to uuidList.toTypedArray()
            )

            // 15 minutes is the shortest interval WorkManager allows for periodic work; the
            // request carries the UUID array under BeaconWorker.UUID_LIST.
            val periodicWorkRequest: PeriodicWorkRequest =
                PeriodicWorkRequest.Builder(BeaconWorker::class.java, 15, TimeUnit.MINUTES)
                    .setInputData(inputData)
                    .build()
            // An exception thrown while enqueueing is caught and ignored, and the coroutine simply
            // ends.
            try {
                // One beacon work under one name: each start replaces it with the current UUIDs.
                WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
                    "BeaconWorker", ExistingPeriodicWorkPolicy.REPLACE, periodicWorkRequest
                )
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Runs inside onCreate's IO coroutine after changeUser. Gender, email, mail magazine and push
     * subscription each read their own counter key, act only when it is 0 and then increment it.
     */
    private fun setStandardAttribute(member: Member) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()

        // 性別
        var firstLaunchGender = prefs.getInt(FIRST_LAUNCH_GENDER, 0)
        // A gender value matching none of the three API constants sets nothing, yet the counter
        // below still advances, so gender is not tried again on later launches.
        if (firstLaunchGender == 0) {

            // 女性
            if (member.gender == APIConstants.Gender.WOMAN.value) {
                // currentUser is nullable here; when it is null the safe call skips the gender,
                // but the counter still advances.
                Braze.getInstance(applicationContext).currentUser?.apply {
                    gender = Gender.FEMALE
                }
            } else if (member.gender == APIConstants.Gender.MAN.value) {
                Braze.getInstance(applicationContext).currentUser?.apply {
                    gender = Gender.MALE
                }
            } else if (member.gender == APIConstants.Gender.UNANSWERED.value) {

                Braze.getInstance(applicationContext).currentUser?.apply {
                    gender = Gender.PREFER_NOT_TO_SAY
                }
            }

            firstLaunchGender++
            editor.putInt(FIRST_LAUNCH_GENDER, firstLaunchGender)
            editor.apply()
        }

        // MAIL
        var firstLaunchMail = prefs.getInt(FIRST_LAUNCH_MAIL, 0)
        if (firstLaunchMail == 0) {

            // A null email skips the call but the counter still advances.
            if (member.email != null) {
                Braze.getInstance(this).currentUser!!.email = member.email
            }

            firstLaunchMail++
            editor.putInt(FIRST_LAUNCH_MAIL, firstLaunchMail)
            editor.apply()
        }

        // MAIL_MAGAZINE
        var firstLaunchMailMagazine = prefs.getInt(FIRST_LAUNCH_MAIL_MAGAZINE, 0)
        if (firstLaunchMailMagazine == 0) {

            // mailMagazineFlg 1 leaves the email subscription as it is; any other value marks it
            // UNSUBSCRIBED. Both paths advance the counter, so this runs once.
            if (member.mailMagazineFlg == 1) {

                firstLaunchMailMagazine++
                editor.putInt(FIRST_LAUNCH_MAIL_MAGAZINE, firstLaunchMailMagazine)
                editor.apply()
            } else {
                Braze.getInstance(this).currentUser!!.emailNotificationSubscriptionType =
                    NotificationSubscriptionType.UNSUBSCRIBED

                firstLaunchMailMagazine++
                editor.putInt(FIRST_LAUNCH_MAIL_MAGAZINE, firstLaunchMailMagazine)
                editor.apply()
            }

        }

        // SUBSCRIBE_TYPE
        var firstLaunchSubscribeType = prefs.getInt(FIRST_LAUCH_SUBSCRIBE_TYPE, 0)
        if (firstLaunchSubscribeType == 0) {
            // Push subscription is set to SUBSCRIBED once, whatever the member's own notification
            // flags say.
            Braze.getInstance(this).currentUser!!.pushNotificationSubscriptionType =
                NotificationSubscriptionType.SUBSCRIBED

            firstLaunchSubscribeType++
            editor.putInt(FIRST_LAUCH_SUBSCRIBE_TYPE, firstLaunchSubscribeType)
            editor.apply()
        }
    }

    /**
     * Runs on the IO coroutine, which also allows the store lookup below. Birth month, prefecture,
     * card and the four push flags are sent on the first run; the five store attributes wait until
     * a favourite store id exists and, for all but the store code, a matching store row is found.
     */
    private fun setCustomAttribute(member: Member) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = prefs.edit()

        // 生年月日
        var firstLaunchBirthDay = prefs.getInt(FIRST_LAUNCH_BIRTH_DAY, 0)
        if (firstLaunchBirthDay == 0) {

            // The month is padded to two digits: 1985 and 3 give "198503", 1985 and 11 "198511".
            Braze.getInstance(this).currentUser!!.setCustomAttribute(
                "生年月",
                member.birthYyyy.toString() + member.birthMm.toString().padStart(2, '0')
            )

            firstLaunchBirthDay++
            editor.putInt(FIRST_LAUNCH_BIRTH_DAY, firstLaunchBirthDay)
            editor.apply()
        }

        // PREFECTURE
        val prefecture = PrefectureManager(applicationContext).getPrefecture(member.homePrefId)
        // The prefecture is looked up before the check, so it is resolved on every call even after
        // its attribute has been sent.
        var firstLaunchPrefecture = prefs.getInt(FIRST_LAUNCH_PREFECTURE, 0)
        if (firstLaunchPrefecture == 0) {

            Braze.getInstance(this).currentUser!!.setCustomAttribute("都道府県", prefecture.name)

            firstLaunchPrefecture++
            editor.putInt(FIRST_LAUNCH_PREFECTURE, firstLaunchPrefecture)
            editor.apply()
        }

        // FAVORITE_STORES
        // Without a favourite store none of the store attributes is sent; their flags stay 0
        // until the member has one.
        val favoriteStoreId = member.favoriteStores?.firstOrNull()
        var firstLaunchFavoriteStores = prefs.getInt(FIRST_LAUNCH_FAVORITE_STORES, 0)
        if (firstLaunchFavoriteStores == 0 && favoriteStoreId != null) {

            // Example: store id 1234 is sent as "0000001234"; padStart never shortens an id
            // already ten characters or longer.
            Braze.getInstance(this).currentUser!!.setCustomAttribute(
                "お気に入り店舗コード",
                favoriteStoreId.toString().padStart(10, '0')
            )

            firstLaunchFavoriteStores++
            editor.putInt(FIRST_LAUNCH_FAVORITE_STORES, firstLaunchFavoriteStores)
            editor.apply()
        }

        // STORE_NAME
        var db = AppDatabase.getDatabase(applicationContext)
        val storeDao = db.storeDao()
        // Resolved only when a favourite store id exists. A null id or an id with no store row
        // leaves store null, and the four sections below then keep their counters at 0 so they are
        // tried again next launch.
        val store = favoriteStoreId?.let { storeDao.findByAeonId(it) }

        var firstLaunchStoreName = prefs.getInt(FIRST_LAUNCH_STORE_NAME, 0)
        if (firstLaunchStoreName == 0 && store != null) {

            Braze.getInstance(this).currentUser!!.setCustomAttribute("お気に入り店舗名", store.name!!)

            firstLaunchStoreName++
            editor.putInt(FIRST_LAUNCH_STORE_NAME, firstLaunchStoreName)
            editor.apply()
        }

        // DIVISION_CODE
        var firstLaunchDivisionCode = prefs.getInt(FIRST_LAUNCH_DIVISION_CODE, 0)
        // Example: division code "12" is sent as "00012".
        if (firstLaunchDivisionCode == 0 && store != null) {

            Braze.getInstance(this).currentUser!!.setCustomAttribute(
                "事業部コード",
                store.divisionCode!!.padStart(5, '0')
            )

            firstLaunchDivisionCode++
            editor.putInt(FIRST_LAUNCH_DIVISION_CODE, firstLaunchDivisionCode)
            editor.apply()
        }

        // COMPANY_CODE
        var firstLaunchCompanyCode = prefs.getInt(FIRST_LAUNCH_COMPANY_CODE, 0)
        // Example: company code "5" is sent as "05".
        if (firstLaunchCompanyCode == 0 && store != null) {

            Braze.getInstance(this).currentUser!!.setCustomAttribute(
                "カンパニーコード",
                store.companyCode!!.padStart(2, '0')
            )

            firstLaunchCompanyCode++
            editor.putInt(FIRST_LAUNCH_COMPANY_CODE, firstLaunchCompanyCode)
            editor.apply()
        }

        // CORPORATION_CODE
        var firstLaunchCorporationCode = prefs.getInt(FIRST_LAUNCH_CORPORATION_CODE, 0)
        // Example: corporation code "7" is sent as "0007".
        if (firstLaunchCorporationCode == 0 && store != null) {

            Braze.getInstance(this).currentUser!!.setCustomAttribute(
                "企業コード",
                store.corporationCode!!.padStart(4, '0')
            )

            firstLaunchCorporationCode++
            editor.putInt(FIRST_LAUNCH_CORPORATION_CODE, firstLaunchCorporationCode)
            editor.apply()
        }

        // CARD 所持情報
        var firstLaunchCard = prefs.getInt(FIRST_LAUNCH_CARD, 0)
        if (firstLaunchCard == 0) {

            // Both card flags become one number: credit 1 and blue WAON 1 give 3, credit 1 only
            // gives 2, blue WAON 1 only gives 1, and any other combination, including flag values
            // other than 0 and 1, gives 0.
            if ((member.creditCardFlg == 1) && (member.blueWaonCardFlg == 1)) {

                Braze.getInstance(this).currentUser!!.setCustomAttribute("カード所持情報", 3)
            } else if ((member.creditCardFlg == 1) && (member.blueWaonCardFlg == 0)) {

                Braze.getInstance(this).currentUser!!.setCustomAttribute("カード所持情報", 2)
            } else if ((member.creditCardFlg == 0) && (member.blueWaonCardFlg == 1)) {

                Braze.getInstance(this).currentUser!!.setCustomAttribute("カード所持情報", 1)
            } else {
                Braze.getInstance(this).currentUser!!.setCustomAttribute("カード所持情報", 0)
            }

            firstLaunchCard++
            editor.putInt(FIRST_LAUNCH_CARD, firstLaunchCard)
            editor.apply()
        }

        // クーポン通知許可フラグ
        var firstLaunchPushCouponFlg = prefs.getInt(FIRST_LAUNCH_PUSH_COUPON_FLG, 0)
        // The four notification flags are sent as the member's values unchanged, each once under
        // its own counter.
        if (firstLaunchPushCouponFlg == 0) {

            Braze.getInstance(applicationContext).currentUser!!.setCustomAttribute("クーポン通知許可フラグ",
                member.pushCouponFlg)

            firstLaunchPushCouponFlg++
            editor.putInt(FIRST_LAUNCH_PUSH_COUPON_FLG, firstLaunchPushCouponFlg)
            editor.apply()
        }

        // チラシ通知許可フラグ
        var firstLaunchPushFlyerFlg = prefs.getInt(FIRST_LAUNCH_PUSH_FLYER_FLG, 0)
        if (firstLaunchPushFlyerFlg == 0) {

            Braze.getInstance(applicationContext).currentUser!!.setCustomAttribute("チラシ通知許可フラグ",
                member.pushFlyerFlg)

            firstLaunchPushFlyerFlg++
            editor.putInt(FIRST_LAUNCH_PUSH_FLYER_FLG, firstLaunchPushFlyerFlg)
            editor.apply()
        }

        // キャンペーン通知許可フラグ
        var firstLaunchPushCampaignFlg = prefs.getInt(FIRST_LAUNCH_PUSH_CAMPAIGN_FLG, 0)
        if (firstLaunchPushCampaignFlg == 0) {

            Braze.getInstance(applicationContext).currentUser!!.setCustomAttribute("キャンペーン通知許可フラグ",
                member.pushCampaignFlg)

            firstLaunchPushCampaignFlg++
            editor.putInt(FIRST_LAUNCH_PUSH_CAMPAIGN_FLG, firstLaunchPushCampaignFlg)
            editor.apply()
        }

        // お知らせ通知許可フラグ
        var firstLaunchPushNewsFlg = prefs.getInt(FIRST_LAUNCH_PUSH_NEWS_FLG, 0)
        if (firstLaunchPushNewsFlg == 0) {

            Braze.getInstance(applicationContext).currentUser!!.setCustomAttribute("お知らせ通知許可フラグ",
                member.pushNewsFlg)

            firstLaunchPushNewsFlg++
            editor.putInt(FIRST_LAUNCH_PUSH_NEWS_FLG, firstLaunchPushNewsFlg)
            editor.apply()
        }
    }

}
