/*
 * Shows the news page of the member's favorite stores in a web view, with a button to toggle
 * between the first two. After the activity is created, loadMember reads the member record and
 * looks up each favorite store id on an IO coroutine, filling the stores list. It then switches to
 * the main thread to show or hide the switch bar and call updateStore. updateStore uses storeIndex
 * to set the store name and load that store's news URL. The menu button posts an open-drawer event
 * on the bus.
 */
package jp.zenvolix.aeon_okaimono.app.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.util.BusHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FavoriteStoreFragment : WebViewBaseFragment() {

    /**
     * Index into stores of the store shown; the switch button only ever sets it to 0 or 1.
     */
    private var storeIndex: Int = 0
    private val scope = createCoroutineScope(Dispatchers.IO)

    val stores = arrayListOf<Store>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_favorite_store, container, false)
        val webView = view.findViewById<WebView>(R.id.webview)
        val progress = view.findViewById<ProgressBar>(R.id.progress)
        setupWebView(webView, progress)

        val buttonSwitchStore = view.findViewById<View>(R.id.button_switch_store)
        buttonSwitchStore.setOnClickListener {
            if (stores.size > 1) {
                // Flips 0 to 1 and back, so with three favorites the third is never shown.
                storeIndex = if (storeIndex == 0) 1 else 0
                updateStore()
            }
        }

        val buttonDrawer = view.findViewById<View>(R.id.button_menu)
        buttonDrawer.setOnClickListener {
            BusHolder.get().post(MainActivity.DrawerMenuAction.OPEN)
        }

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        loadMember()
    }

    private fun loadMember() {
        scope.launch {
            withContext(Dispatchers.Main) {
                showLoadingLayer()
            }
            val database = AppDatabase.getDatabase(requireContext())
            val memberDao = database.memberDao()
            val storeDao = database.storeDao()
            // With no saved member the coroutine returns here, so the main-thread block that hides
            // the loading layer does not run.
            val member = memberDao.load() ?: return@launch
            val storeIds = member.favoriteStores ?: IntArray(0)
            // Cleared first so that a repeated load replaces the list instead of appending to it.
            this@FavoriteStoreFragment.stores.clear()
            for (storeId in storeIds) {
                val store = storeDao.findByAeonId(storeId)
                this@FavoriteStoreFragment.stores.add(store)
            }
            withContext(Dispatchers.Main) {
                val layout = view?.findViewById<View>(R.id.layout_switch_store)
                if (this@FavoriteStoreFragment.stores.size > 1) {
                    layout?.visibility = View.VISIBLE
                } else {
                    layout?.visibility = View.GONE
                }
                updateStore()
                hideLoadingLayer()
            }
        }
    }

    fun updateStore() {
        val fragmentView = view ?: return
        // With no favorites the name and page are left as they were.
        if (stores.isEmpty()) return
        val textStoreName = fragmentView.findViewById<TextView>(R.id.text_store_name)
        textStoreName.text = stores[storeIndex].name
        webView?.loadUrl(stores[storeIndex].newsUrl!!)
    }

    override fun getAnalyticsEventName(): String {
        return "favorite"
    }

}
