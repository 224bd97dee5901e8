/*
 * Tests the push path: FCMService gets a token and messages on a worker thread, posts
 * notifications, and a tap's intent is passed through UrlSchemeHandlerActivity and the Splash
 * start into MainActivity, which must show NewsFragment. The first test also reads the StubServer
 * state to see that the new token was sent for the seeded device. The second test covers messages
 * FCMService leaves to Braze, a data-only message, a notification-only message whose tap starts
 * SplashActivity, and a Splash intent carrying the push data as an extra.
 */
package jp.zenvolix.aeon_okaimono.beacons

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.braze.push.BrazeFirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.SEED_DEVICE_KEY
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.activity.SplashActivity
import jp.zenvolix.aeon_okaimono.app.activity.UrlSchemeHandlerActivity
import jp.zenvolix.aeon_okaimono.app.fragment.NewsFragment
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launch
import jp.zenvolix.aeon_okaimono.launchAsMember
import jp.zenvolix.aeon_okaimono.runSplash
import jp.zenvolix.aeon_okaimono.service.FCMService
import jp.zenvolix.aeon_okaimono.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.concurrent.thread

/** A push message becomes a notification whose tap opens the screen it names. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshApp()

    @Test
    fun newsPushOpensTheNewsScreenAndTheTokenReachesTheServer() {
        // The member app is running before the service gets messages.
        launchAsMember()
        // Robolectric creates the service and runs its onCreate before the calls below.
        val fcm = Robolectric.setupService(FCMService::class.java)
        onFirebaseThread { fcm.onNewToken("fcm-token-0001") }
        onFirebaseThread {
            // Data "push_tap_action" = "2" is what leads to the news screen here, together with a
            // visible title and text.
            fcm.onMessageReceived(RemoteMessage(mapOf("push_tap_action" to "2"),
                RemoteMessage.Notification("お知らせ", "新しいお知らせが届きました")))
        }
        // single() fails on zero or several notifications, so exactly one must be posted.
        val notification = notifications().single()
        assertEquals(app.getString(R.string.default_notification_channel_id), notification.channelId)
        assertEquals("新しいお知らせが届きました", notification.extras.getString(Notification.EXTRA_TEXT))
        // The channel must exist on the manager, not just be named on the notification.
        assertTrue(notificationManager().getNotificationChannel(notification.channelId) != null)

        // タップ → リンク → 次の起動（device/update でトークン送信）→ お知らせ
        val main = launch<MainActivity>(startApp(openedBy(tap(notification))))
        waitForNews(main)
        // After the next start, the stub server's device record for SEED_DEVICE_KEY must carry the
        // token given to onNewToken.
        val device = JSONObject(StubServer.get("/_control/state")).getJSONObject("devices").getJSONObject(SEED_DEVICE_KEY)
        assertEquals("fcm-token-0001", device.getString("firebase_id"))
    }

    @Test
    fun otherMessagesOpenTheAppOrAreLeftToBrazeOrDropped() {
        launchAsMember()
        val fcm = Robolectric.setupService(FCMService::class.java)
        // handledMessages is reached through the class, so it is shared and must be emptied before
        // counting.
        BrazeFirebaseMessagingService.handledMessages.clear()
        onFirebaseThread {
            // A message with "_ab" goes to Braze; the one after it has data but no notification
            // part.
            fcm.onMessageReceived(RemoteMessage(mapOf("_ab" to "true"), RemoteMessage.Notification("B", "braze")))
            fcm.onMessageReceived(RemoteMessage(mapOf("push_tap_action" to "2")))
        }
        // One message reached Braze, and neither call posted a notification.
        assertEquals(1, BrazeFirebaseMessagingService.handledMessages.size)
        assertTrue(notifications().isEmpty())

        // A notification with no data; its tap must start SplashActivity directly.
        onFirebaseThread { fcm.onMessageReceived(RemoteMessage(notification = RemoteMessage.Notification("セール", "本日限り"))) }
        assertEquals(SplashActivity::class.java.name, tap(notifications().single()).component!!.className)

        // アプリが裏にいる間にシステムが表示した通知: data は起動画面への extra になる
        val main = launch<MainActivity>(startApp(Intent(app, SplashActivity::class.java).putExtra("push_tap_action", "2")))
        waitForNews(main)
    }

    // ---- helpers ----

    /** Firebase calls the service on its own worker thread. */
    private fun onFirebaseThread(block: () -> Unit) = thread { block() }.join()

    private fun notificationManager() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun notifications() = shadowOf(notificationManager()).allNotifications

    /**
     * The intent inside the notification's PendingIntent, read without sending it.
     */
    private fun tap(notification: Notification): Intent = shadowOf(notification.contentIntent).savedIntent

    /** The activity a tap starts, run as the system would; returns the intent it starts the app with. */
    private fun openedBy(intent: Intent): Intent {
        // Cleared first so the intent returned is the one the handler started.
        shadowOf(app).clearNextStartedActivities()
        val handler = launch<UrlSchemeHandlerActivity>(intent)
        assertTrue(handler.isFinishing)
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Starts from an empty started-activity queue before handing the intent to runSplash, whose
     * result is used to launch MainActivity.
     */
    private fun startApp(intent: Intent): Intent {
        shadowOf(app).clearNextStartedActivities()
        return runSplash(intent)
    }

    /**
     * Polls, moving the main looper 200 ms each time, until the main container shows NewsFragment.
     */
    private fun waitForNews(main: MainActivity) = waitUntil("the news screen") {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        main.supportFragmentManager.findFragmentById(R.id.layout_main_container) is NewsFragment
    }
}
