/*
 * Shows the FAQ page in a web view with a progress bar, plus a menu button that asks the
 * navigation drawer, via the event bus, to open. Analytics events for this screen are tagged
 * "faq".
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

class FaqFragment: WebViewBaseFragment() {
    override fun getAnalyticsEventName(): String {
        return "faq"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.fragment_faq, container, false)
        val webView = v.findViewById<WebView>(R.id.webview)
        val progressBar = v.findViewById<ProgressBar>(R.id.progress)
        // Set up before loadUrl so the base class's web view settings apply to the first page
        // load.
        setupWebView(webView, progressBar, true)
        webView.loadUrl(WebViewUrl.urlFaq())

        v.findViewById<View>(R.id.button_menu).setOnClickListener {
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }

        return v
    }
}
