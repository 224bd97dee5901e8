package jp.zenvolix.aeon_okaimono.home

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.launch
import jp.zenvolix.aeon_okaimono.runSplash
import jp.zenvolix.aeon_okaimono.waitUntil
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

// Shared by the home / news / drawer tests.

/** Seeded members M2 (corporation 5200) and M3 (corporation 1000): their old-install device keys. */
val M2_KEYS = "7c2e9b4a1d3f5e6a8b0c2d4e6f8a1b30" to "Sk2m2PlOkIjUhYgTfRdEsWaQzXcVbNm2"
val M3_KEYS = "a1b2c3d4e5f60718293a4b5c6d7e8f90" to "Sk3m3MnBvCxZlKjHgFdSaPoIuYtReWq3"

/** Like launchAsMember, for another seeded member's device. */
fun launchAsDevice(keys: Pair<String, String>): MainActivity {
    File(RuntimeEnvironment.getApplication().filesDir, "default.realm").writeText(
        """{"us_user_data":[{"key":"device_key","value":"${keys.first}"},{"key":"secret_key","value":"${keys.second}"}]}"""
    )
    return launch(runSplash())
}

fun MainActivity.screen(): Fragment? = supportFragmentManager.findFragmentById(R.id.layout_main_container)

inline fun <reified T : Fragment> MainActivity.waitForScreen(): T {
    waitUntil("screen " + T::class.java.simpleName) { (screen() as? T)?.view != null }
    return screen() as T
}

/** The texts the user can see under a view, in layout order. */
fun texts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun View.byId(name: String): View =
    findViewById(resources.getIdentifier(name, "id", context.packageName))

/**
 * Plays the drawer's slide animation (a few frames: the main looper's clock moves and the drawer
 * computes its scroll, as drawing would), then tells whether it is open.
 */
fun MainActivity.drawerOpen(): Boolean {
    val drawer = findViewById<DrawerLayout>(R.id.layout_drawer)
    repeat(8) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        drawer.computeScroll()
    }
    return drawer.isDrawerOpen(android.view.Gravity.LEFT)
}

/** Installs an outside app (browser, video player) for VIEW intents of the given schemes. */
fun installViewer(vararg schemes: String) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    val viewer = ComponentName("com.example.viewer", "com.example.viewer.ViewerActivity")
    pm.addActivityIfNotPresent(viewer)
    pm.addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addCategory(Intent.CATEGORY_BROWSABLE)
        schemes.forEach { addDataScheme(it) }
    })
}

/** Drops the activity starts recorded so far. */
fun clearStartedActivities() {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    while (app.nextStartedActivity != null) Unit
}

/** The next activity start (an outside app opened by the screen). */
fun nextStarted(): Intent {
    var intent: Intent? = null
    waitUntil("an activity start") { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
    return intent!!
}

/** Runs database work off the main thread, as Room requires. */
fun <T> io(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(java.util.concurrent.Callable(block)).get()
