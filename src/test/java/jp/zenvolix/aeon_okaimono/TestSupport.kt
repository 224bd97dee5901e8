package jp.zenvolix.aeon_okaimono

import android.os.Looper
import android.app.Activity
import android.content.Intent
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.braze.Braze
import com.squareup.otto.Bus
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.activity.SplashActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.home.M2_KEYS
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The stand-in web API (stubs/server) for tests: started once per test JVM on a free port, with
 * the app's host settings pointed at it.
 */
object StubServer {
    val url: String by lazy { start() }

    private fun start(): String {
        val log = File("target/stub-server.log").apply { parentFile.mkdirs(); delete() }
        val process = ProcessBuilder("python3", "stubs/server/server.py", "0")
            .redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.currentTimeMillis() + 20_000
        var base: String? = null
        while (base == null && System.currentTimeMillis() < deadline) {
            base = log.takeIf { it.exists() }?.readLines()?.firstOrNull { it.contains("listening on ") }
                ?.substringAfter("listening on ")?.trim()
            if (base == null) Thread.sleep(50)
        }
        checkNotNull(base) { "stub server did not start: " + log.readText() }
        System.setProperty("app.api.url", base)
        System.setProperty("app.cloudrun.url", base)
        System.setProperty("app.settings.url", base)
        return base
    }

    /** POSTs a JSON body to one of the server's control endpoints and returns the answer. */
    fun control(path: String, json: String = "{}"): String {
        val con = URL(url + path).openConnection() as HttpURLConnection
        con.requestMethod = "POST"
        con.doOutput = true
        con.setRequestProperty("Content-Type", "application/json")
        con.outputStream.use { it.write(json.toByteArray()) }
        return con.inputStream.bufferedReader().readText()
    }

    fun get(path: String): String = URL(url + path).readText()
}

/**
 * Puts the app's process-wide singletons back to a fresh start (Robolectric keeps static state
 * between tests, while each test gets a new application and files) and resets the stand-in server.
 */
fun freshApp() {
    StubServer.control("/_control/reset")
    Braze.resetForTest()
    setStatic(AppDatabase::class.java, "database", null)
    // Made at once for this test's app, so that loads an earlier test left running find this
    // database rather than open their own app's as the shared one.
    AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
    for (name in listOf("webAPIClient", "webAPIClientCloudRun", "accessToken")) setStatic(WebAPIClient::class.java, name, null)
    // The shared view-model factory would keep the first test's Application.
    setStatic(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
    // Subscribers left by the activities of earlier tests are dropped from the one shared bus.
    for (name in listOf("handlersByType", "producersByType")) {
        val field = Bus::class.java.getDeclaredField(name)
        field.isAccessible = true
        (field.get(BusHolder.get()) as MutableMap<*, *>).clear()
    }
}

private fun setStatic(cls: Class<*>, name: String, value: Any?) {
    val field = cls.getDeclaredField(name)
    field.isAccessible = true
    field.set(null, value)
}

/** Runs the main looper (and lets background work go on) until the condition holds. */
fun waitUntil(what: String = "condition", timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** The dialog shown under that tag, once it is showing. */
fun dialog(activity: FragmentActivity, tag: String): DialogFragment {
    var dialog: DialogFragment? = null
    waitUntil(tag) {
        dialog = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
        dialog?.dialog?.isShowing == true
    }
    return dialog!!
}

/** The resumed dialog of that class, once there is one. */
inline fun <reified T : DialogFragment> dialog(activity: FragmentActivity): T {
    var found: T? = null
    waitUntil(T::class.java.simpleName) {
        found = activity.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.isResumed }
        found != null
    }
    return found!!
}

/** The seeded member M1 of stubs/data (app ID 1000200030004000). */
const val SEED_DEVICE_KEY = "3f9a1c0e7b2d4e6f8a1b2c3d4e5f6a70"
const val SEED_SECRET_KEY = "Sk1m1QwErTyUiOpAsDfGhJkLzXcVbNm1"

/**
 * Starts SplashActivity (with the intent given, if any) and runs it until it starts the next
 * screen, whose intent is returned.
 */
fun runSplash(intent: Intent? = null): Intent {
    val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    var next: Intent? = null
    waitUntil("the splash to start the next screen", 60_000) {
        next = shadowOf(splash).nextStartedActivity
        next != null
    }
    return next!!
}

/** The controller of the activity that [launch] started last, to take it through its lifecycle. */
lateinit var launched: ActivityController<*>

/** Starts the activity that an intent names, as the system would. */
fun <T : Activity> launch(intent: Intent): T {
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<T>
    return Robolectric.buildActivity(cls, intent).setup().also { launched = it }.get()
}

/**
 * Starts the app as the seeded member: the old install's Realm file holds M1's device keys, so
 * the splash takes them over (device/appid, member/token) and goes on to MainActivity.
 */
fun launchAsMember(intent: Intent? = null): MainActivity = launch(splashAsMember(intent))

/** The splash part of launchAsMember: the MainActivity intent, with M1 logged in and stored. */
fun splashAsMember(intent: Intent? = null): Intent {
    val app = RuntimeEnvironment.getApplication()
    File(app.filesDir, "default.realm").writeText(
        """{"us_user_data":[{"key":"device_key","value":"$SEED_DEVICE_KEY"},{"key":"secret_key","value":"$SEED_SECRET_KEY"}]}"""
    )
    val next = runSplash(intent)
    check(next.component!!.className == MainActivity::class.java.name) { "splash went to " + next.component }
    return next
}

/** Starts the app as the seeded member M2 (app ID 5200111122223333: two favourite stores, no email). */
fun launchAsMember2(): MainActivity {
    File(RuntimeEnvironment.getApplication().filesDir, "default.realm").writeText(
        """{"us_user_data":[{"key":"device_key","value":"${M2_KEYS.first}"},{"key":"secret_key","value":"${M2_KEYS.second}"}]}"""
    )
    return launch(runSplash())
}
