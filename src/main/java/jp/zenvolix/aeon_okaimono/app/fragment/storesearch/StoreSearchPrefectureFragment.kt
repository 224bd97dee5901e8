/*
 * Shows the stores of one prefecture, optionally narrowed to a subclass, in a list, and orders
 * them by distance from the device when a last known location is available. onCreateView reads the
 * arguments built by newInstance to resolve the prefecture and subclass, then builds the list with
 * a header describing the search and a footer. On each resume, loadStores queries the database on
 * an IO coroutine and hands the rows to StoresAdapter on the main thread. A location request, made
 * only with fine location permission, reports to onComplete. Both paths end in
 * updateStoresDistance, which proceeds only when a location and stores both exist, so whichever
 * arrives last triggers the sort.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.storesearch

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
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
import jp.zenvolix.aeon_okaimono.util.PrefectureManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

class StoreSearchPrefectureFragment : BaseFragment(), OnCompleteListener<Location> {

    override fun getTransitionStyle() = BaseFragment.TransitionStyle.SLIDE

    private lateinit var prefecture: PrefectureManager.Prefecture

    private lateinit var storesAdapter: StoresAdapter

    /**
     * Stays null unless the prefecture has subclass codes; loadStores uses it to choose between
     * the two DAO queries.
     */
    private var subclass: PrefectureManager.Subclass? = null

    /**
     * Keeps the last successful fix, so a later failed request still sorts by the previous
     * location.
     */
    private var lastLocation: LatLng? = null

    private var fusedLocationClient: FusedLocationProviderClient? = null

    private val scope: CoroutineScope = createCoroutineScope(Dispatchers.IO)

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_store_search_prefecture, container, false)

        // The fragment cannot be created without arguments, so it must come from newInstance or an
        // equivalent Bundle.
        val args = arguments ?: throw IllegalArgumentException("arguments is null")
        val prefId = args.getInt(ARG_PREF_ID)
        val prefectureManager = PrefectureManager(requireContext())
        prefecture = prefectureManager.getPrefecture(prefId)
        if (prefecture.hasSubclassCode) {
            // If no subclass code was put in the Bundle, getInt returns 0, and that code is passed
            // to getSubclass.
            val subclassCode = args.getInt(ARG_SUBCLASS_CODE)
            subclass = prefectureManager.getSubclass(prefecture, subclassCode)
        }

        storesAdapter = StoresAdapter(requireContext())

        val listView = root.findViewById<ListView>(R.id.listview)
        listView.adapter = storesAdapter
        // The id is the store's aeonId from StoresAdapter.getItemId, so it is -1 for a row without
        // a store or aeonId.
        listView.setOnItemClickListener { _, _, _, id ->
            BusHolder.get().post(ReplaceFragmentAction(StoreSearchDetailFragment.newInstance(id.toInt())))
        }

        val headerView = inflater.inflate(R.layout.listheader_store_search_condition, listView, false)
        // Passing false as the selectable flag keeps taps on the header and footer from reaching
        // the item click listener.
        listView.addHeaderView(headerView, null, false)
        val footerView = inflater.inflate(R.layout.listfooter_store_search, listView, false)
        listView.addFooterView(footerView, null, false)
        // The label includes the subclass name only when a subclass was resolved; otherwise it
        // names the prefecture alone.
        val resultLabel = if (subclass != null) {
            getString(R.string.label_store_search_result_of_pref_subclass, prefecture.name, subclass?.name)
        } else {
            getString(R.string.label_store_search_result_of_pref, prefecture.name)
        }
        headerView.findViewById<TextView>(R.id.text_search_condition).text = resultLabel

        root.findViewById<View>(R.id.button_back).setOnClickListener { fragmentManager?.popBackStack() }

        return root
    }

    override fun onResume() {
        super.onResume()

        // BusHolderに登録
        BusHolder.get().register(this)

        // Stores are reloaded on every resume, so the list is rebuilt from the database in its
        // unsorted query order before any distance sort.
        loadStores()

        // 位置情報を取得して距離を計算
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())
            // The callback goes to this fragment's onComplete; without permission no request is
            // made and rows keep their distances hidden.
            fusedLocationClient?.lastLocation?.addOnCompleteListener(this)
        }
    }

    override fun onComplete(task: Task<Location>) {
        // task.result is read only after success, and a null Location (no known fix) leaves
        // lastLocation unchanged.
        val currentLocation = if (task.isSuccessful) task.result else null
        if (task.isSuccessful && currentLocation != null) {
            lastLocation = LatLng(currentLocation.latitude, currentLocation.longitude)
        }
        // Called even on failure, so an earlier lastLocation can still sort freshly loaded stores.
        updateStoresDistance()
    }

    private fun loadStores() {
        scope.launch {
            val dao = AppDatabase.getDatabase(requireContext()).storeDao()
            val stores = if (subclass != null) {
                // The `!!` follows the null check above; subclass is only set in onCreateView.
                dao.findByPrefIdAndSubclassCode(prefecture.id, subclass!!.code)
            } else {
                dao.findByPrefId(prefecture.id)
            }

            withContext(Dispatchers.Main) {
                storesAdapter.stores = stores
                // Covers the case where the location arrived before the stores, when the earlier
                // call returned early on an empty list.
                updateStoresDistance()
            }
        }
    }

    private fun updateStoresDistance() {
        val lat = lastLocation?.latitude
        val lng = lastLocation?.longitude

        // Before the stores are loaded there is nothing to sort; the load calls this again.
        if (lat == null || lng == null || storesAdapter.stores.isEmpty()) {
            return
        }

        // The list is read on the main thread before the IO coroutine starts. The loop then sets
        // distance on copies, so the rows on screen are not changed from the IO thread.
        val stores = storesAdapter.stores.map { it.copy() }
        scope.launch {
            // 距離を計算、ソート
            val results = FloatArray(1)
            for (store in stores) {
                Location.distanceBetween(lat, lng, store.lat!!, store.lng!!, results)
                // distanceBetween writes metres into results[0]; dividing by 1000 gives
                // kilometres, e.g. 2400 m becomes 2.4.
                store.distance = results[0] / 1000
            }
            // Sorting is ascending, so the nearest store comes first.
            val sortedStores = stores.sortedBy { it.distance }

            // 表示
            withContext(Dispatchers.Main) {
                storesAdapter.stores = sortedStores
            }
        }
    }

    class StoresAdapter(context: Context) : BaseAdapter() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        var stores: List<Store> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItem(position: Int): Store? {
            // Positions past the end return null instead of throwing; getItemId and getView handle
            // that null.
            if (stores.size <= position) {
                return null
            }
            return stores[position]
        }

        override fun getItemId(position: Int): Long {
            return getItem(position)?.aeonId?.toLong() ?: -1L
        }

        override fun getCount(): Int {
            return stores.size
        }

        override fun hasStableIds(): Boolean {
            // Ids are aeonId values, so they follow the store and not its row position when the
            // list is re-sorted.
            return true
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            // Recycled views are reused; a new row is inflated only when convertView is null.
            val result: View = convertView ?: inflater.inflate(R.layout.listitem_store_search, parent, false)

            // Uses a ViewHolder already stored in the tag when one is present; otherwise it looks
            // up the row's views.
            val holder = result.tag as? ViewHolder ?: ViewHolder(
                    textStoreName = result.findViewById(R.id.text_store_name),
                    textStoreAddress = result.findViewById(R.id.text_store_address),
                    textDistance = result.findViewById(R.id.text_distance),
                    layoutDistanceContainer = result.findViewById(R.id.layout_distance_container)
            )

            val store = getItem(position) ?: return result

            holder.textStoreName.text = store.name
            holder.textStoreAddress.text = store.address

            if (store.distance != null) {
                // Kilometres rounded to a whole number, e.g. 2.4 shows as 2.
                holder.textDistance.text = store.distance!!.roundToInt().toString()
                holder.layoutDistanceContainer.visibility = View.VISIBLE
            } else {
                // Distance stays hidden until updateStoresDistance has set it for this store.
                holder.layoutDistanceContainer.visibility = View.GONE
            }

            return result
        }
    }

    private data class ViewHolder(val textStoreName: TextView,
                                  val textStoreAddress: TextView,
                                  val textDistance: TextView,
                                  val layoutDistanceContainer: View)

    companion object {

        const val ARG_PREF_ID = "prefId"

        const val ARG_SUBCLASS_CODE = "subclassCode"

        fun newInstance(prefId: Int, subclassCode: Int? = null): StoreSearchPrefectureFragment {
            val args = Bundle()
            args.putInt(ARG_PREF_ID, prefId)
            // The subclass code is only added when given; onCreateView reads it only if the
            // prefecture has subclass codes.
            if (subclassCode != null) {
                args.putInt(ARG_SUBCLASS_CODE, subclassCode)
            }
            return StoreSearchPrefectureFragment().apply { arguments = args }
        }
    }

}
