/*
 * Lets the user type a keyword, looks up matching stores in the local database and lists them,
 * sorted by distance once a last known location is available. onResume and the keyboard search
 * action both pass the current text to showSearchKeyword, which sets the header and footer, and to
 * searchStores, which queries on a background scope and then calls updateStoresDistance on the
 * main thread. The location callback onComplete also calls updateStoresDistance, so sorting
 * happens whether the query result or the location arrives later. Tapping a row posts a bus action
 * carrying the row id, which the adapter takes from the store's aeonId.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.storesearch

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.util.BusHolder

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StoreSearchKeywordFragment : BaseFragment(), OnCompleteListener<Location>, TextView.OnEditorActionListener {

    /**
     * Database queries and distance calculations both run here, and each switches to Main before
     * touching the adapter.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    /**
     * Only when true does onResume request the last known location.
     */
    private var useLocation = false
    /**
     * Stays null until a location task succeeds, and updateStoresDistance does nothing while it is
     * null.
     */
    private var lastLocation: LatLng? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    private lateinit var textKeyword: EditText
    private lateinit var listView: ListView
    private lateinit var listHeaderView: View
    private lateinit var listFooterView: View

    lateinit var storesAdapter: StoresAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_store_search_keyword, container, false)

        textKeyword = view.findViewById(R.id.edittext_keyword)
        textKeyword.setOnEditorActionListener(this)

        storesAdapter = StoresAdapter(requireContext())

        listView = view.findViewById(R.id.listview)
        listView.apply {
            adapter = storesAdapter
        }

        // The adapter id is used rather than the position because the header view shifts positions
        // by one; header and footer are added as non-selectable, so they never reach this
        // listener.
        listView.setOnItemClickListener { _, _, _, id ->
            BusHolder.get().post(ReplaceFragmentAction(StoreSearchDetailFragment.newInstance(id.toInt())))
        }

        // Inflated with the list as parent only for layout params; showSearchKeyword attaches and
        // detaches them.
        listHeaderView = inflater.inflate(R.layout.listheader_store_search_condition, listView, false)
        listFooterView = inflater.inflate(R.layout.listfooter_store_search, listView, false)

        view.findViewById<View>(R.id.button_back).setOnClickListener {
            fragmentManager?.popBackStack()
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        BusHolder.get().register(this)

        // The result arrives asynchronously in onComplete, and nothing is requested without fine
        // location permission.
        if (useLocation) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                fusedLocationClient.lastLocation.addOnCompleteListener(this)
            }
        }

        // キーボード表示
        val imm: InputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(textKeyword, 0)

        // Re-runs the search with whatever text remains in the field, so the list is rebuilt when
        // returning to this fragment.
        val keyword = textKeyword.text.toString()
        showSearchKeyword(keyword)
        searchStores(keyword)
    }

    override fun onPause() {
        super.onPause()
        val imm: InputMethodManager =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view?.windowToken, 0)
    }

    /**
     * updateStoresDistance runs even when no new location came back; it then reuses an earlier
     * location or returns if none was ever obtained.
     */
    override fun onComplete(task: Task<Location>) {
        val location = task.result
        if (task.isSuccessful && location != null) {
            lastLocation = LatLng(location.latitude, location.longitude)
        }
        updateStoresDistance()
    }

    /**
     * Consumes only the search action; any other action returns false and falls through to default
     * handling.
     */
    override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            val keyword = textView?.text.toString()
            showSearchKeyword(keyword)
            searchStores(keyword)

            val imm: InputMethodManager =
                context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(textView?.windowToken, 0)

            return true
        }
        return false
    }

    /**
     * The header and footer are shown only for a non-empty keyword, and the count checks keep each
     * from being added twice on repeated searches.
     */
    private fun showSearchKeyword(keyword: String) {
        val resultTextView = listHeaderView.findViewById<TextView>(R.id.text_search_condition)
        if (TextUtils.isEmpty(keyword)) {
            if (listView.headerViewsCount > 0) {
                listView.removeHeaderView(listHeaderView)
            }
            if (listView.footerViewsCount > 0) {
                listView.removeFooterView(listFooterView)
            }
        } else {
            if (listView.headerViewsCount == 0) {
                listView.addHeaderView(listHeaderView, null, false)
            }
            if (listView.footerViewsCount == 0) {
                listView.addFooterView(listFooterView, null, false)
            }
            resultTextView.text = getString(R.string.label_store_search_result_of_keyword, keyword)
        }
    }

    /**
     * An empty keyword clears the list without a query; otherwise the keyword is wrapped as a
     * substring pattern, so "mall" becomes "%mall%".
     */
    private fun searchStores(keyword: String) {
        if (TextUtils.isEmpty(keyword)) {
            storesAdapter.stores = listOf()
            return
        }

        scope.launch {
            val dao = AppDatabase.getDatabase(requireContext()).storeDao()
            val stores = dao.search("%$keyword%")

            // The adapter setter calls notifyDataSetChanged, which must run on the UI thread;
            // distances are then computed for the fresh list.
            withContext(Dispatchers.Main) {
                storesAdapter.stores = stores
                updateStoresDistance()
            }
        }
    }

    /**
     * Takes the current list on the calling thread, writes a distance into each Store in place and
     * swaps in a new sorted list. Every store must have non-null lat and lng or the loop throws.
     */
    internal fun updateStoresDistance() {
        val lastLocation = lastLocation ?: return
        val stores = this.storesAdapter.stores
        scope.launch {
            val results = FloatArray(1)
            for (store in stores) {
                android.location.Location.distanceBetween(
                    lastLocation.latitude,
                    lastLocation.longitude,
                    store.lat!!,
                    store.lng!!,
                    results
                )
                // distanceBetween writes metres into results[0], so 2500 m is stored as 2.5 km.
                store.distance = results[0] / 1000
            }

            val sortedStores = stores.sortedBy { it.distance }

            withContext(Dispatchers.Main) {
                storesAdapter.stores = sortedStores
            }
        }
    }

    /**
     * Hides the app's navigation while this screen is shown.
     */
    override fun isShowNavigation(): Boolean {
        return false
    }

    /**
     * Holds the row's views so they need not be looked up again on a recycled row.
     */
    private data class ViewHolder(
        val textStoreName: TextView,
        val textStoreAddress: TextView,
        val textDistance: TextView,
        val layoutDistanceContainer: View
    )

    class StoresAdapter(context: Context) : BaseAdapter() {

        /**
         * Every assignment refreshes the list, so it must only be assigned on the main thread.
         */
        var stores: List<Store> = listOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        private val layoutInflater = LayoutInflater.from(context)

        /**
         * A recycled view is reused as is; its ViewHolder comes from the tag only when the tag
         * holds one, otherwise the views are looked up again.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var holder: ViewHolder? = null
            val view = if (convertView != null) {
                if (convertView.tag is ViewHolder) {
                    holder = convertView.tag as ViewHolder
                }
                convertView
            } else {
                layoutInflater.inflate(R.layout.listitem_store_search, parent, false)
            }

            if (holder == null) {
                holder = ViewHolder(
                    view.findViewById(R.id.text_store_name),
                    view.findViewById(R.id.text_store_address),
                    view.findViewById(R.id.text_distance),
                    view.findViewById(R.id.layout_distance_container)
                )
            }

            // Null only for a position past the end of the list.
            val item = getItem(position) ?: return view

            holder.textStoreName.text = item.name

            holder.textStoreAddress.text = item.address

            // Distance stays null until updateStoresDistance has run, for example when no location
            // is known, and the distance block is then hidden.
            val distance = item.distance
            if (distance != null) {
                // Rounds to whole kilometres, so 2.5 is shown as 3.
                holder.textDistance.text = distance.roundToInt().toString()
                holder.layoutDistanceContainer.visibility = View.VISIBLE
            } else {
                holder.layoutDistanceContainer.visibility = View.GONE
            }

            return view
        }

        /**
         * Returns null instead of throwing when the position is past the end.
         */
        override fun getItem(position: Int): Store? {
            if (this.stores.size <= position) {
                return null
            }
            return stores[position]
        }

        /**
         * A missing store or a null aeonId gives -1; the click listener converts this id back to
         * Int.
         */
        override fun getItemId(position: Int): Long {
            return getItem(position)?.aeonId?.toLong() ?: -1
        }

        override fun getCount(): Int {
            return stores.size
        }

        /**
         * Ids come from aeonId, not from the position, so they follow the store through
         * re-sorting.
         */
        override fun hasStableIds(): Boolean {
            return true
        }
    }
}
