/*
 * Shows the terms page in a WebView. The layout's web view and progress bar go through the base
 * class setup, which also handles back navigation through page history, and then the terms address
 * from WebViewUrl is loaded.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.WebViewUrl

class TermsFragment : WebViewBaseFragment() {

    override fun getAnalyticsEventName() = "appterms"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_terms, container, false)

        val webView = view.findViewById<WebView>(R.id.webview)
        val progressBar = view.findViewById<ProgressBar>(R.id.progress)
        // Default arguments keep every link inside the WebView, and the progress bar shows while a
        // page loads and hides at 100.
        setupWebView(webView, progressBar)
        webView.loadUrl(WebViewUrl.urlTerms())

        view.findViewById<View>(R.id.button_menu)
            .setOnClickListener { BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN) }
        return view
    }
}
