/*
 * Base for screens that show a WebView. Subclasses pass their view to setupWebView, which turns on
 * JavaScript and pinch zoom, drives an optional progress bar and sends links either to another app
 * or back into the WebView. The configured view is kept in webView, and the back callback reads it
 * so that a back press first steps through page history. The callback is registered on attach but
 * enabled only between onResume and onPause, so it takes back presses only while the fragment is
 * resumed.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback

abstract class WebViewBaseFragment : BaseFragment() {

    /**
     * Set by setupWebView. It stays null until a subclass calls that, and while it is null back
     * presses go straight to the activity.
     */
    var webView: WebView? = null
        private set

    private val onBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (webView != null && webView!!.canGoBack()) {
                webView!!.goBack()
            } else {
                // Disabling the callback first lets the activity's back dispatch skip it and reach
                // the next handler; if it were still enabled, the call would come straight back
                // here.
                isEnabled = false
                @Suppress("DEPRECATION")
                requireActivity().onBackPressed()
            }
        }
    }

    /**
     * WebViewの設定
     */
    protected open fun setupWebView(
        webView: WebView,
        progressBar: ProgressBar? = null,
        openLinkInBrowser: Boolean = false,
        listInlineUrls: Set<String>? = null
    ) {
        this.webView = webView.apply {
            settings.apply {
                javaScriptEnabled = true
                builtInZoomControls = true
                displayZoomControls = false
            }
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    val progressBar = progressBar ?: return
                    // On the first progress report the bar is made visible with a range of 0 to
                    // 100, matching WebView's percentage. For example, 40 sets the bar to 40 and
                    // 100 hides it again.
                    if (progressBar.visibility != View.VISIBLE) {
                        progressBar.visibility = View.VISIBLE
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
                    val scheme = uri.scheme
                    // With no scheme, the default handling returns false, so the WebView loads the
                    // URL itself.
                    if (scheme == null) {
                        return super.shouldOverrideUrlLoading(webView, request)
                    }

                    // 外部ブラウザで開く指定がある場合はintentでリダイレクトする
                    if (openLinkInBrowser) {
                        // A link stays inline only when its full URL string exactly matches an
                        // entry in listInlineUrls; a null set sends every link out.
                        val urlToCheck = uri.toString()
                        // 特定のURLはアプリ内WebViewで開く
                        if (listInlineUrls?.contains(urlToCheck) == true) {
                            return super.shouldOverrideUrlLoading(webView, request)
                        } else {
                            // リダイレクト先ではなくbrowserが開く
                            val browserIntent = Intent(Intent.ACTION_VIEW, uri)
                            // If no app can handle the link, control falls through to the intent
                            // check and then to the WebView's own loading.
                            if (browserIntent.resolveActivity(webView.context.packageManager) != null) {
                                webView.context.startActivity(browserIntent)
                                return true
                            }
                        }
                    }
                    if (scheme == "intent") {
                        // The intent: URI is turned into an Intent and narrowed before launch. It
                        // must be browsable, its explicit component and selector are dropped so
                        // the system picks the target, and the URI grant flags are cleared so the
                        // launch carries no read or write grants.
                        val intent = Intent.parseUri(request.url.toString(), Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        intent.flags = intent.flags and (
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                            ).inv()
                        // An intent that nothing resolves falls back to the default handling.
                        if (intent.resolveActivity(webView.context.packageManager) != null) {
                            webView.context.startActivity(intent)
                            return true
                        }
                    }
                    return super.shouldOverrideUrlLoading(webView, request)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Tied to this fragment's lifecycle, so the dispatcher drops it once the fragment is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    override fun onResume() {
        super.onResume()
        // Enabled only while resumed, so the WebView of a paused fragment does not take back
        // presses.
        onBackPressedCallback.isEnabled = true
    }

    override fun onPause() {
        super.onPause()
        onBackPressedCallback.isEnabled = false
    }
}
