/*
 * Shows a social-network page in a web view, choosing the network by the integer type stored in
 * the fragment arguments. When the view is created, a coroutine on the IO dispatcher reads the
 * stored member and looks up the URL for that type and the member's corporation code in the local
 * Room database. It then switches to the main thread to load the URL. The same type also selects
 * the analytics event name.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.sns

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.fragment.WebViewBaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.SnsUrl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SnsWebViewFragment : WebViewBaseFragment() {

    /**
     * Runs on the IO dispatcher, so the database reads in loadWebView stay off the main thread.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    companion object {
        const val TYPE = "type"
        /**
         * Use this factory method to create a new instance of this fragment using the provided parameters.
         *
         * @param type Parameter 1.
         * @return A new instance of fragment SnsWebViewFragment.
         */
        fun newInstance(type: Int): SnsWebViewFragment {
            val fragment = SnsWebViewFragment()
            val args = Bundle()
            args.putInt(TYPE, type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getAnalyticsEventName(): String? {
        return arguments?.let {
            // The inner return exits getAnalyticsEventName directly. Missing arguments, or a type
            // outside the three known ones, give null.
            return when (it.getInt(TYPE)) {
                SnsUrl.TYPE_FACEBOOK -> {
                    "Facebook"
                }
                SnsUrl.TYPE_TWITTER -> {
                    "Twitter"
                }
                SnsUrl.TYPE_INSTAGRAM -> {
                    "Instagram"
                }
                else -> null
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_sns_webview, container, false)
        val webView: WebView = view.findViewById(R.id.webview)
        setupWebView(webView)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadWebView()
    }

    private fun loadWebView() {
        // Without arguments nothing is loaded. getInt falls back to 0 if the key is absent.
        val type = arguments?.getInt(TYPE) ?: return
        context?.let { context: Context ->
            scope.launch {
                val database = AppDatabase.getDatabase(context)
                val memberDao = database.memberDao()
                val snsUrlDao = database.snsUrlDao()
                val member = memberDao.load()
                // If no member is stored or the member has no corporation code, the page stays
                // empty.
                val corporationCode = member?.corporationCode ?: return@launch
                val sns = snsUrlDao.loadByTypeAndCorporationCode(type, corporationCode)
                sns?.let {
                    // The web view must be touched on the main thread, so the load is posted back
                    // there.
                    withContext(Dispatchers.Main) {
                        // webView is read after the query finishes, so it is null-checked in case
                        // the view is gone by then.
                        webView?.loadUrl(it.url!!)
                    }
                }
            }
        }
    }
}
