/*
 * Shows the sign-up terms page in a WebView, with the progress bar handed to the base class's
 * setupWebView. The close button finishes the activity.
 */
package jp.zenvolix.aeon_okaimono.app.activity.signup

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.WebViewBaseActivity
import jp.zenvolix.aeon_okaimono.webapi.WebViewUrl

class TermsActivity : WebViewBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_signup_terms)

        val webView = findViewById<WebView>(R.id.webview)
        val progressBar = findViewById<ProgressBar>(R.id.progress)
        // Setup runs before loadUrl, so whatever setupWebView attaches is in place for the first
        // page load.
        setupWebView(webView, progressBar)

        webView.loadUrl(WebViewUrl.urlTerms())

        val closeButtonView = findViewById<View>(R.id.button_close)
        closeButtonView.setOnClickListener {
            finish()
        }
    }

    override fun getAnalyticsEventName(): String {
        return "terms"
    }

}
