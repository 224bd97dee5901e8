/*
 * Shows a store's flyer in a web view, or a no-flyer panel when the server reports none. onCreate
 * sets up the web view, progress bar and close button, then loadStore reads the store id from the
 * intent. It looks the store up in the local database and asks the web API whether a flyer exists,
 * on an IO coroutine. The result is applied to the views on the main thread.
 */
package jp.zenvolix.aeon_okaimono.app.activity.storesearch

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.WebViewBaseActivity
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.WebViewUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StoreFlyerActivity : WebViewBaseActivity() {
    companion object {
        /**
         * Intent extra key; the value is read with getIntExtra, so callers must put an Int.
         */
        const val EXTRA_STORE_AEON_ID = "storeAeonId"
    }

    private val scope = createCoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_flyer)

        val webView = findViewById<WebView>(R.id.webview)
        val progress = findViewById<ProgressBar>(R.id.progress)
        setupWebView(webView, progress)

        findViewById<View>(R.id.button_close).setOnClickListener {
            finish()
        }

        loadStore()
    }

    private fun loadStore() {
        val aeonId = intent.getIntExtra(EXTRA_STORE_AEON_ID, 0)
        // 0 is the getIntExtra default, so a missing extra closes the screen at once.
        if (aeonId == 0) {
            finish()
            return
        }

        scope.launch {
            val webapi = WebAPIClient.get(applicationContext)
            val store = AppDatabase.getDatabase(applicationContext).storeDao().findByAeonId(aeonId)
            val flyerRes = webapi.storeFlyerExists(store.aeonId)
            // Only a flyer value of exactly 1 counts as existing; any other value shows the
            // no-flyer area.
            val exists = flyerRes.flyer == 1
            withContext(Dispatchers.Main) {
                val noExistsArea = findViewById<View>(R.id.layout_flyer_no_exists)
                if (exists) {
                    webView.loadUrl(WebViewUrl.urlFlyer(store.aeonId))
                    noExistsArea.visibility = View.GONE
                } else {
                    noExistsArea.visibility = View.VISIBLE
                }
            }
        }
    }
}
