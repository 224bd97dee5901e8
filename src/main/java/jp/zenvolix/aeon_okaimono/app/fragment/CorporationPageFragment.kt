/*
 * Base for screens that show one web page chosen by the stored member's corporation code. Each
 * subclass passes a layout, whether links open in the browser, and a function that turns a code
 * into a URL. onCreateView inflates the layout, sets up the WebView and starts loadWebView.
 * loadWebView reads the member on an IO coroutine, then loads the URL on the main thread. The menu
 * button posts a drawer-open event on the shared bus and does not act on the drawer itself.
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
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.WebViewUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 会員の企業コードで選ぶWebViewUrlのページを表示する（ネットスーパー、オンラインストア、運営会社）。
 */
abstract class CorporationPageFragment(
    private val layoutId: Int,
    private val openLinksInBrowser: Boolean,
    private val pageUrl: (String) -> String
) : WebViewBaseFragment() {

    /**
     * Scope on the IO dispatcher, obtained from createCoroutineScope; loadWebView launches its
     * database read here.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(layoutId, container, false)
        val webView: WebView = view.findViewById(R.id.webview)
        val progress: ProgressBar = view.findViewById(R.id.progress)
        setupWebView(webView, progress, openLinksInBrowser)
        loadWebView()

        view.findViewById<View>(R.id.button_menu).setOnClickListener {
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }

        return view
    }

    private fun loadWebView() {
        // The context is taken on the main thread before the launch, because requireContext throws
        // once the fragment is not attached.
        val context = requireContext()
        scope.launch {
            val member = AppDatabase.getDatabase(context).memberDao().load()
            // The page is chosen by the member's corporation code, so with no stored member or
            // code the page stays blank.
            val corporationCode = member?.corporationCode ?: return@launch
            // The database read runs on the IO scope; the WebView is used on the main thread.
            withContext(Dispatchers.Main) {
                // webView is nullable here, so if it is gone by the time the read finishes, the
                // load is skipped.
                webView?.loadUrl(pageUrl(corporationCode))
            }
        }
    }
}
