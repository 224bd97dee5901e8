package jp.zenvolix.aeon_okaimono

import android.os.Looper
import com.squareup.otto.Bus
import jp.zenvolix.aeon_okaimono.db.AppDatabase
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
    setStatic(AppDatabase::class.java, "database", null)
    for (name in listOf("webAPIClient", "webAPIClientCloudRun", "accessToken")) setStatic(WebAPIClient::class.java, name, null)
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
