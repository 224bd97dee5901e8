/*
 * Tests the beacon path end to end. MainActivity schedules BeaconWorker through WorkManager, the
 * worker is registered with AltBeacon's BeaconManager, and ranging results handed in by the test
 * reach it. A matched beacon posts a notification whose tap leads through the splash to the beacon
 * contents page or another screen. Each test starts from freshApp and a fresh start of the
 * androidx.startup provider, so WorkManager and AltBeacon carry no static state from an earlier
 * test, and tearDown clears that state again. Server effects are read from StubServer's member
 * record, and worker decisions from its log.
 */
package jp.zenvolix.aeon_okaimono.beacons

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.startup.AppInitializer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.activity.SplashActivity
import jp.zenvolix.aeon_okaimono.app.fragment.BeaconContentsFragment
import jp.zenvolix.aeon_okaimono.app.fragment.HomeFragment
import jp.zenvolix.aeon_okaimono.app.fragment.campaign.CampaignListFragment
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launch
import jp.zenvolix.aeon_okaimono.launchAsMember
import jp.zenvolix.aeon_okaimono.runSplash
import jp.zenvolix.aeon_okaimono.waitUntil
import jp.zenvolix.aeon_okaimono.worker.BeaconWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The beacon worker scheduled by MainActivity, its notification and the beacon page. */
@RunWith(RobolectricTestRunner::class)
class BeaconTest {
    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The two listed beacon UUIDs; which contents a beacon reaches also depends on its major and
     * minor.
     */
    private val uuid1 = "6E3A1C52-9F0B-4D8E-A7C3-2B5D90F1E4A7"
    private val uuid2 = "D2C4F7A1-3B6E-4F90-8C2D-71E5A9B3C6F0"

    @Before
    fun setUp() {
        // The app is reset first, and only then is the startup provider created for it.
        freshApp()
        startAppProviders()
    }

    @After
    fun tearDown() {
        // All work is cancelled while the WorkManager instance is still set, and the statics are
        // cleared after that.
        WorkManager.getInstance(app).cancelAllWork()
        resetAppProviders()
    }

    @Test
    fun beaconInRangeNotifiesAndItsPageDeliversTheCoupon() {
        launchAsMember()
        val worker = scheduledWorker()
        // The worker's UUID_LIST input must equal the UUIDs in the local beacon table.
        assertEquals(runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app).beaconUUIDDao().loadAll().uuid },
            worker.inputData.getStringArray(BeaconWorker.UUID_LIST)!!.toList())

        // A lower-case UUID still matches the listed one.
        range(worker, beacon(uuid1.lowercase(), 1, 1))
        val notification = waitForNotification()
        assertEquals("ご来店ありがとうございます。コーヒー1杯無料クーポンをお受け取りください。",
            notification.extras.getString(Notification.EXTRA_TEXT))

        // 通知をタップ → スプラッシュ → ビーコンページ
        val main = launch<MainActivity>(startApp(tap(notification)))
        // The tap's saved Intent goes through the splash, whose next Intent opens MainActivity;
        // the server news row for contents 7001, found by newsIdOf through beacon_log, must then
        // be marked opened.
        waitUntil("beacon/open-contents") { opened(newsIdOf("7001")) }
        val page = waitForFragment<BeaconContentsFragment>(main)
        val webView = page.requireView().findViewById<WebView>(R.id.webview)
        // The page HTML is loaded with loadDataWithBaseURL, so the loaded data is searched for its
        // heading text.
        waitUntil("the beacon page") { shadowOf(webView).lastLoadDataWithBaseURL?.data?.contains("ご来店特典") == true }

        val get = page.requireView().findViewById<View>(R.id.button_get_coupon)
        waitUntil("the get button") { get.visibility == View.VISIBLE }
        get.performClick()
        val coupons = waitForFragment<CouponFragment>(main)
        // Get switches to CouponFragment, which must list the coupon title, and the member's
        // server coupons gain spcoupon_id 9002.
        waitUntil("the coupon in the list") { shows(coupons.requireView(), "ビーコン配信クーポン") }
        assertTrue(memberState().getJSONArray("coupons").toString().contains("\"spcoupon_id\":9002"))
    }

    @Test
    fun onlyListedUuidsAreLookedUpAndTheIntervalHoldsRepeatsBack() {
        launchAsMember()
        val worker = scheduledWorker()
        // A UUID outside the worker's list is only logged, never looked up.
        range(worker, beacon("0B1E2C3D-0000-4000-8000-000000000001", 1, 1))
        // ShadowLog was cleared in setUp, so exactly one such entry is expected.
        waitUntil("the unlisted beacon") { logged("対象外ビーコン") == 1 }

        // 7002: 60 分の間隔。2 度目は通知しない
        range(worker, beacon(uuid1, 1, 2))
        assertEquals("食品売場で本日のおすすめをチェック！", waitForNotification().extras.getString(Notification.EXTRA_TEXT))
        // Cleared so the emptiness check after the repeat sees only new notifications.
        notificationManager().cancelAll()
        range(worker, beacon(uuid1, 1, 2))
        // The repeat within the interval is only logged, and no notification follows.
        waitUntil("the second lookup") { logged("インターバル明けてない") == 1 }
        assertTrue(notifications().isEmpty())
        // 7003: 間隔 0。毎回通知する
        range(worker, beacon(uuid2.lowercase(), 10, 1))
        waitForNotification()
        notificationManager().cancelAll()
        // Upper and lower case of uuid2 both reach contents 7003, and each time a notification is
        // posted.
        range(worker, beacon(uuid2, 10, 1))
        waitForNotification()
        // Server news rows counted per contents: one for 7002, two for 7003 and none for 7004.
        assertEquals(1, beaconNews("7002"))
        assertEquals(2, beaconNews("7003"))
        assertEquals(0, beaconNews("7004"))
    }

    @Test
    fun tapsOpenTheEntrySiteOrTheScreenTheContentsName() {
        launchAsMember()
        val worker = scheduledWorker()
        // 種別 2（アプリ内遷移）: entry_site_url のリンク先の画面
        range(worker, beacon(uuid2, 10, 1))
        // Contents 7003 opens CampaignListFragment and still marks its news row as opened.
        var main = launch<MainActivity>(startApp(tap(waitForNotification())))
        waitForFragment<CampaignListFragment>(main)
        waitUntil("beacon/open-contents") { opened(newsIdOf("7003")) }

        // 種別 3（外部サイト）: ビーコンページにエントリーサイトを表示
        notificationManager().cancelAll()
        // Notifications were cleared just before, so waitForNotification returns the one posted
        // for this beacon.
        range(worker, beacon(uuid1, 1, 2))
        main = launch(startApp(tap(waitForNotification())))
        val page = waitForFragment<BeaconContentsFragment>(main)
        val webView = page.requireView().findViewById<WebView>(R.id.webview)
        // The entry site is loaded by URL, and the attached-coupon section stays hidden.
        waitUntil("the entry site") { shadowOf(webView).lastLoadedUrl == "https://pages.example/page/recommend/" }
        assertEquals(View.GONE, page.requireView().findViewById<View>(R.id.layout_attached_coupon).visibility)
        // MainActivity の起動は 3 回でも、ビーコンの定期ワークは 1 つ
        val works = WorkManager.getInstance(app).getWorkInfosByTag(BeaconWorker::class.java.name).get()
        // Counts works with the worker's tag whose state is not CANCELLED.
        assertEquals(1, works.count { it.state != WorkInfo.State.CANCELLED })
    }

    @Test
    fun endedContentsAndExpiredCouponsShowTheExpiryMessageAndGoHome() {
        launchAsMember()
        // 公開の終わったコンテンツ（7014）の通知をタップ
        val ended = jp.zenvolix.aeon_okaimono.webapi.result.Beacon("7004", "B004", "夏の来店特典（終了しました）", 4, 0,
            null, null, null, null, null, null, 5102)
        // The hand-built Beacon result is passed through the splash with push_tap_action 3, as a
        // tap would pass it, and leads to HomeFragment and the expiry dialog.
        var main = launch<MainActivity>(startApp(Intent(app, SplashActivity::class.java)
            .putExtra("push_tap_action", "3").putExtra("beaconContents", ended)))
        waitForFragment<HomeFragment>(main)
        waitUntil("the expiry message") { expiryMessageShown() }

        // 有効期限の過ぎたクーポン（4404）を取得
        ShadowDialog.getLatestDialog().dismiss()
        // The earlier dialog is dismissed first so the next expiry check sees only the coupon
        // request's dialog; commit() writes at once, so urlScheme is stored before MainActivity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("urlScheme", "shop-app://coupon.shop-app.example/beacon/").commit()
        val expired = jp.zenvolix.aeon_okaimono.webapi.result.Beacon("7001", "B001", "", 0, 1,
            null, "<p>クーポン</p>", 9003, 1, 0, 0, 5101)
        // Started directly as MainActivity with the beacon extra, without the splash.
        main = launch(Intent(app, MainActivity::class.java).putExtra("beaconContents", expired))
        val page = waitForFragment<BeaconContentsFragment>(main)
        val get = page.requireView().findViewById<View>(R.id.button_get_coupon)
        waitUntil("the get button") { get.visibility == View.VISIBLE }
        get.performClick()
        waitUntil("the expiry message") {
            // Advances the main looper 500 ms on each poll so that delayed posts, such as the
            // dialog, get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            expiryMessageShown()
        }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // OK on the expiry dialog returns to home, and spcoupon_id 9003 must not appear among the
        // member's coupons.
        waitForFragment<HomeFragment>(main)
        assertTrue(!memberState().getJSONArray("coupons").toString().contains("\"spcoupon_id\":9003"))
    }

    // ---- helpers ----

    /**
     * The system starts the manifest's content providers (androidx.startup → WorkManager) with the
     * process, whose name is the package name (Robolectric leaves ApplicationInfo.processName null).
     */
    private fun startAppProviders() {
        app.applicationInfo.processName = app.packageName
        resetAppProviders()
        // Cleared here so the log counts in each test start at zero.
        ShadowLog.clear()
        // Acquiring a client makes Robolectric create the androidx.startup provider, which
        // initialises WorkManager; the client is closed at once because only the creation is
        // needed.
        app.contentResolver.acquireContentProviderClient("jp.zenvolix.aeon_okaimono.androidx-startup")!!.close()
    }

    /** Robolectric keeps static state between tests: WorkManager and AltBeacon start afresh. */
    private fun resetAppProviders() {
        setStatic(AppInitializer::class.java, "sInstance", null)
        setStatic(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        setStatic(WorkManagerImpl::class.java, "sDefaultInstance", null)
        // AltBeacon's manager is a per-application singleton, so its notifiers are removed and
        // only the newly scheduled worker is found.
        BeaconManager.getInstanceForApplication(app).apply { removeAllMonitorNotifiers(); removeAllRangeNotifiers() }
    }

    /** The work MainActivity enqueued, run by WorkManager, leaves the worker as AltBeacon's notifier. */
    private fun scheduledWorker(): BeaconWorker {
        val manager = BeaconManager.getInstanceForApplication(app)
        // The wait ends once WorkManager has run the work and the worker has joined the monitor
        // notifiers.
        waitUntil("the beacon work to run") { manager.monitoringNotifiers.any { it is BeaconWorker } }
        val infos = WorkManager.getInstance(app).getWorkInfosByTag(BeaconWorker::class.java.name).get()
        // Exactly one work carries the worker's tag, and it is not cancelled.
        assertEquals(1, infos.size)
        assertTrue(infos[0].state != WorkInfo.State.CANCELLED)
        // single() fails if more than one BeaconWorker is registered.
        return manager.monitoringNotifiers.filterIsInstance<BeaconWorker>().single()
    }

    /**
     * id1 is the UUID, id2 the major and id3 the minor; RSSI and transmit power are fixed.
     */
    private fun beacon(id1: String, major: Int, minor: Int): Beacon =
        Beacon.Builder().setId1(id1).setId2(major.toString()).setId3(minor.toString()).setRssi(-60).setTxPower(-59).build()

    /** As AltBeacon does: the worker learns it is inside the region, then a ranging cycle reaches the range notifiers. */
    private fun range(worker: BeaconWorker, vararg beacons: Beacon) {
        // A region with every identifier null, which AltBeacon treats as matching any beacon.
        val region = Region("Beacon", null, null, null)
        worker.didDetermineStateForRegion(MonitorNotifier.INSIDE, region)
        // Every range notifier gets the list, the worker among them.
        BeaconManager.getInstanceForApplication(app).rangingNotifiers.forEach { it.didRangeBeaconsInRegion(beacons.toMutableList(), region) }
    }

    private fun notificationManager() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun notifications() = shadowOf(notificationManager()).allNotifications

    /**
     * Counts BeaconWorker log entries whose message is exactly the given text.
     */
    private fun logged(message: String) = ShadowLog.getLogsForTag("BeaconWorker").count { it.msg == message }

    private fun expiryMessageShown(): Boolean {
        // Null until any dialog has been shown.
        val dialog = ShadowDialog.getLatestDialog() ?: return false
        return dialog.isShowing && dialog.findViewById<TextView>(android.R.id.message)?.text?.toString() == "有効期限が過ぎています"
    }

    /**
     * Depth-first search for a visible TextView with exactly this text; a hidden view hides its
     * whole subtree.
     */
    private fun shows(view: View, text: String): Boolean = when {
        view.visibility != View.VISIBLE -> false
        view is TextView -> view.text?.toString() == text
        view is ViewGroup -> (0 until view.childCount).any { shows(view.getChildAt(it), text) }
        else -> false
    }

    private fun waitForNotification(): Notification {
        waitUntil("the notification") { notifications().isNotEmpty() }
        // The latest posted notification; the tests cancel earlier ones, so this is the one just
        // raised.
        return notifications().last()
    }

    /**
     * The Intent wrapped by the notification's PendingIntent, as a tap would send it.
     */
    private fun tap(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    /** runSplash, with the activities started earlier (MainActivity's permission request) left behind. */
    private fun startApp(intent: Intent): Intent {
        shadowOf(app).clearNextStartedActivities()
        return runSplash(intent)
    }

    private inline fun <reified T : Fragment> waitForFragment(main: MainActivity): T {
        waitUntil("${T::class.java.simpleName} to show") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // Each poll advances the main looper 500 ms so that fragment transactions and delayed
            // work complete.
            main.supportFragmentManager.findFragmentById(R.id.layout_main_container) is T
        }
        return main.supportFragmentManager.findFragmentById(R.id.layout_main_container) as T
    }

    /**
     * Server record for app id 1000200030004000, read from a fresh snapshot on each call.
     */
    private fun memberState(): JSONObject =
        JSONObject(StubServer.get("/_control/state")).getJSONObject("members").getJSONObject("1000200030004000")

    /**
     * beacon_log maps a contents id to the news row created for it.
     */
    private fun newsIdOf(contentsId: String): Int =
        memberState().getJSONObject("beacon_log").getJSONObject(contentsId).getInt("news_id")

    private fun beaconNews(contentsId: String): Int {
        val news = memberState().getJSONArray("news")
        // Counts news rows carrying this contents id whose id is above 800000.
        return (0 until news.length()).map { news.getJSONObject(it) }
            .count { it.optString("contents_id") == contentsId && it.getInt("id") > 800000 }
    }

    private fun opened(newsId: Int): Boolean {
        val news = memberState().getJSONArray("news")
        // A row counts as opened once the server has added an opened key to it.
        return (0 until news.length()).map { news.getJSONObject(it) }.any { it.getInt("id") == newsId && it.has("opened") }
    }

    private fun setStatic(cls: Class<*>, name: String, value: Any?) {
        // Writes a static field by reflection: isAccessible allows private fields, and null is
        // passed because there is no instance.
        cls.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }
}
