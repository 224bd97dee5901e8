/*
 * Drives SplashActivity under Robolectric against StubServer and checks where start-up leads. A
 * fresh install registers a device key pair on the server and loads store data before the
 * tutorial. Keys left in an old default.realm file are carried over, and an expired member token
 * is refreshed before MainActivity. Each server settings case stops on its own dialog. Server
 * state is read back through /_control/state and local state through AppDatabase DAOs run via io;
 * the settings test reuses one install across several splashes and changes the server settings
 * between them.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.SEED_DEVICE_KEY
import jp.zenvolix.aeon_okaimono.SEED_SECRET_KEY
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.runSplash
import jp.zenvolix.aeon_okaimono.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** 起動（SplashActivity）: 設定JSONの各ダイアログ、端末登録、旧版からの引き継ぎ、データ読み込み */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.getDatabase(app)
    /**
     * Runs block on a new single-thread executor and waits for its result, so DAO calls happen off
     * the test's main thread while the test still reads their value in sequence.
     */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()
    /**
     * Each call parses a fresh snapshot of the whole server state, so it must be called again
     * after an action to see that action's effect.
     */
    private fun state() = JSONObject(StubServer.get("/_control/state"))

    /** 新規インストール: 端末を登録し、データを読み込んでチュートリアルへ進む */
    @Test
    fun newInstallRegistersItsDeviceAndGoesToTutorial() {
        freshApp()
        // runSplash gives the Intent the splash started next; its component shows where start-up
        // led.
        val next = runSplash()

        assertEquals(TutorialActivity::class.java.name, next.component!!.className)
        val deviceKey = io { db.devicePropertyDao().getValue("device_key") }!!
        // The locally stored device_key must be a key in the server's devices map, which shows
        // registration reached the server; getJSONObject throws if it is absent.
        val device = state().getJSONObject("devices").getJSONObject(deviceKey)
        assertEquals(io { db.devicePropertyDao().getValue("secret_key") }, device.getString("secret_key"))
        // A non-zero store count shows the data load ran before the splash moved on.
        assertTrue(io { db.storeDao().count() } > 0)
    }

    /** 旧版の端末キー（Realm）を引き継ぎ、期限切れのトークンを更新し、スプラッシュを数えてメインへ */
    @Test
    fun oldInstallTakesOverItsKeysRefreshesTheTokenAndGoesToMain() {
        freshApp()
        // Expires this member's token on the server before start-up, so reaching MainActivity
        // needs a token refresh.
        StubServer.control("/_control/expire-token", """{"app_id":"1000200030004000"}""")
        // Read before the splash runs, so the test can show afterwards that the stored token
        // differs from it.
        val seedToken = state().getJSONObject("members").getJSONObject("1000200030004000").getString("access_token")
        // Written into filesDir as default.realm before the activity is built, so the splash finds
        // the old-version keys, the two SEED constants, on its first start.
        File(app.filesDir, "default.realm").writeText(
            """{"us_user_data":[{"key":"device_key","value":"$SEED_DEVICE_KEY"},{"key":"secret_key","value":"$SEED_SECRET_KEY"}]}"""
        )
        // Built directly instead of through runSplash so the test keeps the activity and can
        // inspect its splash image view afterwards.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        // Only this wait passes 60_000 to waitUntil; nextStartedActivity is polled until the
        // splash starts its successor.
        waitUntil("MainActivity", 60_000) { next = shadowOf(splash).nextStartedActivity; next != null }

        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        val member = io { db.memberDao().load() }!!
        val server = state()
        assertEquals("1000200030004000", member.appId)
        // The token must differ from the expired seed and equal the server's current one, so the
        // stored value is the refreshed token.
        assertNotEquals(seedToken, member.accessToken)
        assertEquals(server.getJSONObject("members").getJSONObject(member.appId).getString("access_token"), member.accessToken)
        // The device key from the realm file is kept; no new one replaces it.
        assertEquals(SEED_DEVICE_KEY, io { db.devicePropertyDao().getValue("device_key") })
        // 会員向けの一枚（top_flg 1 の id 1）が表示され、消化数が登録される
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.image_splash).visibility)
        // The server and local counters for splash id 1 both read 1 after a single display.
        assertEquals(1, server.getJSONObject("splash_counts").getInt("1"))
        assertEquals(1, io { db.splashDao().findById(1) }!!.dispNowCount)
        // Movie and news rows show that the member's data load also ran.
        assertTrue(io { db.movieDao().loadAll() }.isNotEmpty())
        assertTrue(io { db.newsDao().loadAll() }.isNotEmpty())
    }

    /** 設定JSONの各ケースでダイアログが出て、閉じるとスプラッシュが終わる */
    @Test
    fun eachSettingsCaseShowsItsDialogAndItsDismissEndsTheSplash() {
        // One fresh install serves every case below; each splashDialog call builds a new
        // SplashActivity that reads the settings set just before it.
        freshApp()
        // バーコードなしのメンテナンス: 画像を待たずに見える
        StubServer.control("/_control/settings", """{"is_active":0,"sp_barcode_path":null}""")
        splashDialog("MaintenanceDialog", R.id.button_ok) {
            assertEquals(View.GONE, it.requireView().findViewById<View>(R.id.layout_spbarcode).visibility)
        }
        // The dialog shows the digits from the image file name in groups of four: 2000123456789012
        // is expected as 2000 1234 5678 9012.
        val barcode = "{base}/images/2000123456789012.png"
        StubServer.control("/_control/settings", """{"is_active":0,"sp_barcode_path":"$barcode"}""")
        splashDialog("MaintenanceDialog", R.id.button_ok) {
            assertEquals("メンテナンスのお知らせ", it.text(R.id.text_title))
            assertEquals("2000 1234 5678 9012", it.text(R.id.text_spbarcode))
        }

        // is_active 1 with a null maintenance_title leads to MaintenanceErrorDialog instead of
        // MaintenanceDialog.
        StubServer.control("/_control/settings", """{"is_active":1,"maintenance_title":null}""")
        splashDialog("MaintenanceErrorDialog", R.id.button_ok) {
            assertEquals(app.getString(R.string.dialog_title_maintenance_error), it.text(R.id.text_title_error))
        }

        // The transitional-measures dialog still shows the barcode set for the second case, so
        // each settings call changes only the keys it names and earlier ones stay in force.
        StubServer.control("/_control/settings", """{"maintenance_title":"お知らせ","transitional_measures":1,"android_version":"1.0.1"}""")
        splashDialog("TransitionalMeasuresDialog", R.id.button_download) {
            assertEquals("アプリ更新のお願い", it.text(R.id.transitional_measures_title))
            assertEquals("2000 1234 5678 9012", it.text(R.id.text_spbarcode))
        }

        // transitional_measures is switched back off so that force_update with version 1.1 reaches
        // NeedAppVersionUpDialog.
        StubServer.control("/_control/settings", """{"transitional_measures":0,"force_update":1,"android_version":"1.1"}""")
        splashDialog("NeedAppVersionUpDialog", R.id.button_update) {}
        // サーバーの版 0.9.5 はアプリの 1.0.0 より古い: 更新を求めずに進む
        StubServer.control("/_control/settings", """{"android_version":"0.9.5"}""")
        // force_update is still 1 from the last case, so only the older server version lets
        // start-up go on; with no member yet it goes to the tutorial.
        assertEquals(TutorialActivity::class.java.name, runSplash().component!!.className)

        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the splash shows the network error dialog.
        shadowOf(cm).setActiveNetworkInfo(null)
        splashDialog("MaintenanceNetworkErrorDialog", R.id.button_ok) {
            assertEquals(app.getString(R.string.dialog_title_maintenance_network_error), it.text(R.id.text_title_error))
        }
    }

    /**
     * Reads the text of a TextView inside a dialog fragment's view.
     */
    private fun DialogFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /** スプラッシュを起動し、tag のダイアログが見えたら check してボタンで閉じ、スプラッシュが終わることを確かめる */
    private fun splashDialog(tag: String, button: Int, check: (DialogFragment) -> Unit) {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        val splash = controller.get()
        var dialog: DialogFragment? = null
        // Polls for the tagged fragment until its overall layout is visible; the lookup falls back
        // from layout_maintenance_overall to layout_overall to the root view, because the dialogs
        // differ in layout.
        waitUntil(tag) {
            dialog = splash.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
            // バーコード付きのダイアログは画像が読めてから全体が見える
            dialog?.view?.let { (it.findViewById<View>(R.id.layout_maintenance_overall) ?: it.findViewById(R.id.layout_overall) ?: it).visibility == View.VISIBLE } == true
        }
        check(dialog!!)
        dialog!!.requireView().findViewById<View>(button).performClick()
        // Closing any of these dialogs must finish the splash, and the next line checks that no
        // other screen was started.
        waitUntil("$tag to close the splash") { splash.isFinishing }
        assertEquals(null, shadowOf(splash).nextStartedActivity?.component)
        // Takes the activity through pause, stop and destroy before the next case builds another
        // splash.
        controller.pause().stop().destroy()
    }
}
