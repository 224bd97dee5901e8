/*
 * Shows the contact page in a WebView and lets the menu button open the drawer through the event
 * bus.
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

class ContactFragment : WebViewBaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_contact, container, false)
        val webView: WebView = view.findViewById(R.id.webview)
        val progress: ProgressBar = view.findViewById(R.id.progress)
        // The WebView is configured with the progress bar, a true flag and the two FAQ URLs before
        // loadUrl, so the setup is in place for the first request.
        setupWebView(webView, progress, true, setOf(WebViewUrl.urlFaq(), WebViewUrl.urlFaqAlt()))
        webView.loadUrl(WebViewUrl.urlContact())

        // Menu button
        view.findViewById<View>(R.id.button_menu).setOnClickListener {
            // Posts the OPEN action on the shared bus instead of calling the activity, so this
            // fragment needs no reference to MainActivity.
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }

        return view
    }
}
