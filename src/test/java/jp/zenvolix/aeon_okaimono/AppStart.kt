/*
 * Runs the app from SplashActivity under Robolectric against the local web API server. It waits
 * until the splash starts its next activity, starts that activity with the same intent, then
 * prints the visible texts of its window and saves a PNG of it. It relies on freshApp and
 * waitUntil from the test support code, and on StubServer for the server URL.
 */
package jp.zenvolix.aeon_okaimono

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import jp.zenvolix.aeon_okaimono.app.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app as README says (not one of the tests): SplashActivity against the stand-in
 * server, run to the first real screen, whose texts are printed and whose picture is saved.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-w360dp-h640dp-xhdpi")
class AppStart {
    @Test
    fun start() {
        freshApp()
        println("stand-in server: " + StubServer.url)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        waitUntil("the first screen after the splash", 60_000) {
            next = shadowOf(splash).nextStartedActivity
            next != null
        }
        // The activity is built from the intent's class name and given that intent, so it receives
        // the extras the splash put there.
        val screen: Activity = Robolectric.buildActivity(Class.forName(next!!.component!!.className) as Class<Activity>, next).setup().get()
        // The condition holds at once, so this idles the main looper a single time and lets
        // pending posts run before the window is read.
        waitUntil("the screen to settle", 5_000) { true }
        println("first screen: " + screen.javaClass.simpleName)
        val root = screen.window.decorView
        texts(root).forEach { println("  " + it) }
        // Width and height are raised to at least 1, because Bitmap.createBitmap rejects a zero
        // size when the window has not been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/first-screen.png")
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: " + png.absolutePath)
    }

    /**
     * Walks the views depth first; an invisible or gone view drops its whole subtree, and blank
     * texts are left out.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
