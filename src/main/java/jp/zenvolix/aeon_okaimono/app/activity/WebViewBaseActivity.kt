/*
 * Shows a web page in a WebView for activities that extend this class. setupWebView stores the
 * view, turns on JavaScript and pinch zoom, and installs two clients: one drives an optional
 * progress bar, the other hands intent: links to other apps. The back callback registered in
 * onCreate reads the stored view, so back steps through page history only once setupWebView has
 * run.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback

/**
 * WebView を表示する画面の基底クラス。WebViewBaseFragment の Activity 版。
 */
abstract class WebViewBaseActivity : BaseActivity() {

    /**
     * Set by setupWebView, which subclasses call in onCreate right after setContentView.
     */
    lateinit var webView: WebView
        /**
         * Only setupWebView assigns it, so outside code always reads the same view the clients
         * were installed on.
         */
        private set

    /**
     * Back goes back in the page history first; only when there is none does the screen close.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // The isInitialized check stops a back press that comes before setupWebView from
            // throwing the lateinit access exception.
            if (::webView.isInitialized && webView.canGoBack()) {
                webView.goBack()
            } else {
                // Disabled before forwarding so the dispatcher skips this callback and the
                // activity's default back handling closes the screen.
                isEnabled = false
                @Suppress("DEPRECATION")
                onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered with this activity as lifecycle owner, so the dispatcher drops the callback
        // when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    /**
     * WebViewの設定
     */
    protected open fun setupWebView(webView: WebView, progressBar: ProgressBar? = null) {
        this.webView = webView.apply {
            // Zoom works by pinch gesture only, because the on-screen zoom buttons are hidden.
            settings.apply {
                javaScriptEnabled = true
                builtInZoomControls = true
                displayZoomControls = false
            }
            // The bar appears on the first progress report and hides at 100. For example, reports
            // of 10, 60 and 100 set the progress to 10, then 60, then hide the bar, and the next
            // page load shows it again.
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    // With no bar passed in, progress reports are ignored.
                    val progressBar = progressBar ?: return
                    if (progressBar.visibility != View.VISIBLE) {
                        progressBar.visibility = View.VISIBLE
                        // The max is set to 100 because WebView reports progress from 0 to 100.
                        progressBar.max = 100
                    }
                    if (newProgress < 100) {
                        progressBar.progress = newProgress
                    } else if (newProgress == 100) {
                        progressBar.visibility = View.GONE
                    }
                }
            }

            // intent:からのリダイレクトを行う
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(webView: WebView, request: WebResourceRequest): Boolean {
                    val uri = request.url
                    if (uri.scheme == "intent") {
                        // URI_INTENT_SCHEME makes parseUri read the fields encoded in the intent:
                        // URL into the Intent.
                        val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Only activities that accept browser links can receive the intent, and
                        // the page cannot pass URI permissions.
                        intent.component = null
                        intent.selector = null
                        intent.flags = intent.flags and (
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                            ).inv()
                        // If nothing on the device can take the intent, it is not started and the
                        // URL falls through to the default handling below.
                        if (intent.resolveActivity(webView.context.packageManager) != null) {
                            webView.context.startActivity(intent)
                            return true
                        }
                    }
                    // Ordinary URLs, and intents with no receiver, get the base WebViewClient's
                    // answer, which lets the WebView load the URL itself.
                    return super.shouldOverrideUrlLoading(webView, request)
                }
            }
        }
    }
}
