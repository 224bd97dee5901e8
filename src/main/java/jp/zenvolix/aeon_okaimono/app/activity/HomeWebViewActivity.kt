/*
 * Shows a web page passed in by Intent: the URL under EXTRA_URL is loaded into the WebView
 * prepared by the parent class, and the close button finishes the activity.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import jp.zenvolix.aeon_okaimono.R

class HomeWebViewActivity : WebViewBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_home_webview)

        val webView = findViewById<WebView>(R.id.webview)
        val progress = findViewById<ProgressBar>(R.id.progress)

        setupWebView(webView, progress)

        // Without the extra, no page is loaded.
        intent.getStringExtra(EXTRA_URL)?.let { url ->
            webView.loadUrl(url)
        }

        findViewById<View>(R.id.button_close).setOnClickListener {
            finish()
        }
    }

    companion object {

        /**
         * Key under which callers put the URL in the starting Intent.
         */
        const val EXTRA_URL = "url"
    }
}
