/*
 * Shows the flyer web page for one of the member's favourite stores, with a button that toggles
 * between the first two. Once the activity is created, loadMember reads the member and each
 * favourite store from the database on an IO coroutine and records whether each store has a flyer.
 * It then switches to the main thread to set the WebView cache mode, show or hide the switch
 * button and call updateStore. updateStore uses storeIndex to pick from the paired stores and
 * flyerExists lists, then either loads the flyer URL or shows the no-flyer layout.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.widget.TextView

import androidx.fragment.app.activityViewModels

import com.braze.Braze
import com.braze.ui.inappmessage.BrazeInAppMessageManager

import jp.zenvolix.aeon_okaimono.CustomListenerDisplayNow
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.viewmodel.FlyerViewModel
import jp.zenvolix.aeon_okaimono.webapi.WebViewUrl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FlyerFragment : WebViewBaseFragment() {
    override fun getActiveNavigation(): MainActivity.NavigationItem? {
        return MainActivity.NavigationItem.FLYER
    }

    /**
     * Coroutines start on the IO dispatcher, so every view change in loadMember is wrapped in
     * withContext(Dispatchers.Main).
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    /**
     * Only ever 0 or 1, because the switch button flips it and nothing else assigns it.
     */
    private var storeIndex: Int = 0
    var stores: ArrayList<Store> = ArrayList()
    private var flyerExists: ArrayList<Boolean> = ArrayList()

    /**
     * Read only in loadMember to choose the cache mode, so setting it in the switch handler
     * affects the next load, not the current one.
     */
    var webViewCacheEnabled = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_flyer, container, false)

        setupWebView(view.findViewById(R.id.webview), view.findViewById(R.id.progress))

        view.findViewById<View>(R.id.button_switch_store).setOnClickListener {
            if (stores.size > 1) {
                // With three favourite stores, for example, only indexes 0 and 1 are reachable, so
                // the third store's flyer is never shown.
                storeIndex = if (storeIndex == 0) 1 else 0
                updateStore()
                webViewCacheEnabled = true
            }
        }

        view.findViewById<View>(R.id.button_menu).setOnClickListener {
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }

        // Brazeの画面遷移情報を転送
        Braze.getInstance(requireContext()).logCustomEvent("チラシ画面遷移")

        // In-App Messageを表示
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(
            CustomListenerDisplayNow()
        )


        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loading starts here, after onCreateView has passed the WebView to setupWebView, so the
        // cache mode can be applied to it.
        loadMember()
    }

    private fun loadMember() {
        scope.launch {
            withContext(Dispatchers.Main) {
                showLoadingLayer()
            }

            // Scoped to the activity, so the flyer-change state outlives this fragment instance.
            val flyerViewModel: FlyerViewModel by activityViewModels()
            val database = AppDatabase.getDatabase(requireContext())
            val memberDao = database.memberDao()
            val storeDao = database.storeDao()
            // With no stored member the coroutine ends here, before the lists are rebuilt or the
            // main-thread step runs.
            val member = memberDao.load() ?: return@launch
            // stores and flyerExists are appended in step, so the same index in both refers to the
            // same favourite store; updateStore depends on this pairing. Both start empty again when
            // the view comes back from the back stack, as the member's stores may have changed.
            stores.clear()
            flyerExists.clear()
            // A null favouriteStores array is treated as having no favourites.
            for (storeId in member.favoriteStores ?: IntArray(0)) {
                val store = storeDao.findByAeonId(storeId)
                stores.add(store)
                flyerExists.add(flyerViewModel.isFlyerExists(storeId))
            }

            // A reported flyer change forces one uncached load, and confirmFlyerChange is called
            // at once so the same change is not acted on again.
            if (flyerViewModel.isFlyerChanged()) {
                webViewCacheEnabled = false
                flyerViewModel.confirmFlyerChange()
            }

            withContext(Dispatchers.Main) {
                // The view or WebView may be gone by the time the IO work finishes, hence the null
                // checks.
                if (webView != null) {
                    if (webViewCacheEnabled) {
                        webView?.getSettings()?.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                    } else {
                        webView?.getSettings()?.cacheMode = WebSettings.LOAD_NO_CACHE
                    }
                }
                view?.findViewById<View>(R.id.button_switch_store)?.let {
                    if (stores.size > 1) {
                        it.visibility = View.VISIBLE
                    } else {
                        it.visibility = View.GONE
                    }
                }

                updateStore()

                hideLoadingLayer()
                // Resets the flyer badge count to 0 once the flyers have been loaded.
                BusHolder.get()
                    .post(
                        MainActivity.UpdateBadgeCountAction(
                            MainActivity.UpdateBadgeCountAction.Type.FLYER,
                            0
                        )
                    )
            }
        }
    }

    internal fun updateStore() {
        // A member without favourite stores has no flyer to show.
        if (stores.isEmpty()) return
        view?.let { view ->
            view.findViewById<TextView>(R.id.text_store_name).setText(stores[storeIndex].name)
            val layoutNoExistFlyer = view.findViewById<View>(R.id.layout_flyer_no_exists)

            if (flyerExists[storeIndex]) {
                webView?.loadUrl(WebViewUrl.urlFlyer(stores[storeIndex].aeonId))
                layoutNoExistFlyer.visibility = View.GONE
            } else {
                layoutNoExistFlyer.setVisibility(View.VISIBLE)
            }
        }
    }
}
