/*
 * Shows stores near the user on a Google map and in a list sorted by distance, refreshing both
 * whenever the camera moves. The device's last known location and the map arrive by separate
 * callbacks in either order, and each calls moveCameraToLastLocation, which acts only once the map
 * exists and some position is known. Each camera move queries the store table on an IO coroutine
 * for the visible bounds, then hands the result to the adapter, the markers and the empty view on
 * the main thread. The camera center and zoom are kept across pause and saved state so the screen
 * reopens where it was left.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.storesearch

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.postDelayed

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.VisibleRegion
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.action.ReplaceFragmentAction
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.dao.StoreDao
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.util.BusHolder

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StoreSearchNearByFragment : BaseFragment(), OnMapReadyCallback, OnCompleteListener<Location>,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnMarkerClickListener {

    override fun getTransitionStyle(): BaseFragment.TransitionStyle
        = BaseFragment.TransitionStyle.SLIDE

    /**
     * Store queries and distance sorting run on this IO scope; results always switch to
     * Dispatchers.Main before touching views or the map.
     */
    private val scope: CoroutineScope = createCoroutineScope(Dispatchers.IO)
    private lateinit var storeDao: StoreDao

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var listView: ListView
    private lateinit var storesAdapter: StoresAdapter
    private var map: GoogleMap? = null
    /**
     * Origin for distances and the fallback camera target; set from the device location or from a
     * restored saved center.
     */
    private var lastLocation: LatLng? = null
    /**
     * Set only in onPause and preferred over lastLocation, so returning to this screen shows the
     * area last viewed rather than the device position.
     */
    private var mapCenter: LatLng? = null
    /**
     * Zoom used by moveCameraToLastLocation; updated from the live camera in onPause and from
     * saved state.
     */
    private var initialZoom = 15f
    /**
     * Markers on the map keyed by store aeonId, so a refresh can reuse a marker instead of
     * recreating it.
     */
    private var markersMap: HashMap<Int, Marker> = HashMap()
    /**
     * Tells updateEmptyView whether an empty list means no stores here or a zoom too wide to
     * search.
     */
    private var zoomLevelOk = true
    /**
     * Cleared by the first completed store query, so the jump to the nearest store happens at most
     * once per fragment instance.
     */
    private var cameraMoveFirstTime = true
    private lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        handler = Handler()
        storeDao = AppDatabase.getDatabase(requireContext()).storeDao()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        if (savedInstanceState != null) {
            initialZoom = savedInstanceState.getFloat(STATE_MAP_ZOOM, 15f)
            // The saved map center goes into lastLocation, so it also serves as the distance
            // origin until a device location replaces it.
            savedInstanceState.getParcelable<LatLng>(STATE_MAP_CENTER)?.let { lastLocation = it }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_store_search_nearby, container, false)
        val mapFragment = SupportMapFragment().apply {
            getMapAsync(this@StoreSearchNearByFragment)
        }
        // In this screen's own manager, so the map goes with this view; replace drops the map of
        // an earlier view.
        childFragmentManager.beginTransaction().apply {
            replace(R.id.map, mapFragment)
            commit()
        }
        storesAdapter = StoresAdapter(requireContext())
        listView = view.findViewById(R.id.listview)
        listView.adapter = storesAdapter
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // The id here comes from getItemId, which is the store's aeonId; unchecking keeps the row
        // from staying highlighted after the detail screen opens.
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, id ->
            listView.setItemChecked(position, false)
            BusHolder.get().post(ReplaceFragmentAction(StoreSearchDetailFragment.newInstance(id.toInt())))
        }
        // Added with isSelectable false, so the footer takes no clicks.
        listView.addFooterView(
                inflater.inflate(R.layout.listfooter_store_search, listView, false),
                null,
                false
        )

        view.findViewById<View>(R.id.button_back).setOnClickListener {
            fragmentManager?.popBackStack()
        }
        view.findViewById<View>(R.id.button_show_nearby_store).setOnClickListener {
            moveToNearestStore(animate = true)
        }

        return view
    }

    @SuppressLint("MissingPermission")
    override fun onResume() {
        super.onResume()

        BusHolder.get().register(this)

        // Without the fine location permission no location is requested, and the camera relies
        // only on a saved center.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext())
        if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient.lastLocation.addOnCompleteListener(this)
        }
    }

    override fun onPause() {
        super.onPause()

        BusHolder.get().unregister(this)
        map?.let {
            // Captures the viewed area so that, when the view is rebuilt, moveCameraToLastLocation
            // returns to it.
            mapCenter = it.projection.visibleRegion.latLngBounds.center
            initialZoom = it.cameraPosition.zoom
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        if (googleMap == null) {
            return
        }

        map = googleMap

        map?.setOnCameraMoveListener(this)
        map?.setOnMarkerClickListener(this)
        // Any tracked markers belong to an earlier map instance, so tracking is dropped and
        // updateMarkers creates fresh ones on this map.
        markersMap.clear()

        moveCameraToLastLocation()
    }

    override fun onComplete(task: Task<Location>) {
        // A failed task has no result to read.
        val location = if (task.isSuccessful) task.result else null
        if (location != null) {
            lastLocation = LatLng(location.latitude, location.longitude)
        }

        // Called even without a location, since the map may have become ready first and still
        // needs a saved position applied.
        moveCameraToLastLocation()
    }

    private fun moveCameraToLastLocation() {
        if (map == null) {
            return
        }

        val location = mapCenter ?: lastLocation

        if (location != null) {
            map?.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            LatLng(location.latitude, location.longitude),
                            initialZoom
                    )
            )
            // After 300 ms onCameraMove is called directly, so the list is loaded for the new
            // viewport without waiting for a camera gesture.
            handler.postDelayed(300) {
                onCameraMove()
            }
        }
    }

    /**
     * Runs on every camera move, and each call starts its own query; lists and markers take the
     * result of whichever query finishes last.
     */
    override fun onCameraMove() {
        val map = this.map ?: return
        val visibleRegion: VisibleRegion = map.projection?.visibleRegion ?: return

        // Skip the store query while zoomed out too far.
        if (map.cameraPosition.zoom < 9) {
            zoomLevelOk = false
            storesAdapter.stores = listOf()
            updateMarkers(storesAdapter.stores)
            updateEmptyView()
            return
        }
        zoomLevelOk = true

        scope.launch {
            val latMax = visibleRegion.latLngBounds.northeast.latitude
            val latMin = visibleRegion.latLngBounds.southwest.latitude
            val lngMin = visibleRegion.latLngBounds.southwest.longitude
            val lngMax = visibleRegion.latLngBounds.northeast.longitude

            // Passes min latitude, max latitude, min longitude, max longitude; for example, bounds
            // from 35.60 to 35.70 north give 35.60 then 35.70 whichever corner holds which.
            var stores = storeDao.findByLocation(
                    if (latMax < latMin) latMax else latMin,
                    if (latMin > latMax) latMin else latMax,
                    if (lngMin < lngMax) lngMin else lngMax,
                    if (lngMax > lngMin) lngMax else lngMin
            )
            // Only on the first query: an empty viewport makes the camera jump to the nearest
            // store without animation, and the delayed onCameraMove posted there then fills the
            // list.
            if (cameraMoveFirstTime) {
                cameraMoveFirstTime = false
                if (stores.isEmpty()) {
                    // Try to move to the nearest store
                    withContext(Dispatchers.Main) { moveToNearestStore(animate = false) }
                    return@launch
                }
            }
            val result = floatArrayOf(0f)
            // Distances are set only when an origin is known; otherwise the adapter hides the
            // distance field.
            lastLocation?.let { center ->
                stores.forEach { store ->
                    Location.distanceBetween(
                            center.latitude,
                            center.longitude,
                            store.lat!!,
                            store.lng!!,
                            result
                    )
                    // distanceBetween writes meters into result[0], so this stores kilometers,
                    // e.g. 2600 m becomes 2.6.
                    store.distance = result[0] / 1000
                }
            }
            stores = stores.sortedBy { store -> store.distance }

            withContext(Dispatchers.Main) {
                storesAdapter.stores = stores
                updateMarkers(storesAdapter.stores)
                updateEmptyView()
            }
        }
    }

    /**
     * Finds the store closest to lastLocation and centers the map on it at zoom 15; does nothing
     * without a location or when no store is found.
     */
    private fun moveToNearestStore(animate: Boolean) {
        val lastLocation = lastLocation ?: return

        scope.launch {
            var stores: List<Store> = listOf()
            var offset = 0
            // Enlarge the target area until found more than 9 or reach the limit.
            while (stores.size < 10 && offset < 10) {
                stores = storeDao.findByLocation(
                        lastLocation.latitude - offset,
                        lastLocation.latitude + offset,
                        lastLocation.longitude - offset,
                        lastLocation.longitude + offset
                )
                offset++
            }
            if (stores.isEmpty()) {
                return@launch
            }

            val result = floatArrayOf(0f)
            stores.forEach { store ->
                Location.distanceBetween(
                        lastLocation.latitude,
                        lastLocation.longitude,
                        store.lat!!,
                        store.lng!!,
                        result
                )
                // Meters here, used only to pick stores[0] as the closest after sorting.
                store.distance = result[0]
            }
            stores = stores.sortedBy { store -> store.distance }

            withContext(Dispatchers.Main) {
                val cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        LatLng(stores[0].lat!!, stores[0].lng!!),
                        15f
                )
                if (animate) {
                    map?.animateCamera(cameraUpdate)
                } else {
                    map?.moveCamera(cameraUpdate)
                }
                // Loads the list for the area around the nearest store, as in
                // moveCameraToLastLocation.
                handler.postDelayed(300) {
                    onCameraMove()
                }
            }
        }
    }

    /**
     * Highlights and scrolls to the row of the tapped marker's store; returning false keeps the
     * map's default marker behaviour.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        listView.clearChoices()

        if (marker == null) {
            return false
        }

        val store = marker.tag as Store
        // indexOf on the current list, so this relies on the tag Store being equal to an item the
        // adapter now holds.
        val position = storesAdapter.getPositionByItem(store)
        listView.setItemChecked(position, true)
        listView.setSelection(position)
        return false
    }

    private fun updateEmptyView() {
        val view = getView() ?: return
        // The empty view is attached lazily on first update, so the list does not show it before
        // any query has finished.
        if (listView.emptyView == null) {
            listView.emptyView = view.findViewById(R.id.listview_empty)
        }
        if (zoomLevelOk) {
            view.findViewById<View>(R.id.layout_empty).visibility = View.VISIBLE
            view.findViewById<View>(R.id.layout_zoom_too_wide).visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.layout_empty).visibility = View.GONE
            view.findViewById<View>(R.id.layout_zoom_too_wide).visibility = View.VISIBLE
        }
    }

    /**
     * Keeps markers of stores still present, adds markers for new stores, then removes every
     * marker left in the old map, i.e. those for stores no longer in the list.
     */
    private fun updateMarkers(stores: List<Store>) {
        val map = this.map ?: return
        val newMarkersMap = HashMap<Int, Marker>()
        stores.forEach { store ->
            if (store.lat == null || store.lng == null) {
                // Stores without coordinates get no marker.
                return@forEach
            }
            val marker: Marker
            if (markersMap.containsKey(store.aeonId)) {
                marker = markersMap.remove(store.aeonId)!!
                newMarkersMap[store.aeonId] = marker
            } else {
                marker = map.addMarker(MarkerOptions()
                        .position(LatLng(store.lat!!, store.lng!!))
                        .title(store.name)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
                        .anchor(0.5f, 0.79f))
                marker.isVisible = true
                // The tag carries the Store so onMarkerClick can find its list row.
                marker.tag = store
                newMarkersMap[store.aeonId] = marker
            }
        }

        markersMap.forEach { (_, marker) ->
            marker.remove()
        }

        markersMap = newMarkersMap
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Without a map there is no camera to save, and the restored state keeps the defaults.
        val map = this.map ?: return
        val center = map.projection.visibleRegion.latLngBounds.center
        outState.putParcelable(STATE_MAP_CENTER, center)
        outState.putFloat(STATE_MAP_ZOOM, map.cameraPosition.zoom)
    }

    /**
     * Backs the list with the current stores; assigning stores redraws the list.
     */
    private class StoresAdapter(context: Context) : BaseAdapter() {

        private val inflater = LayoutInflater.from(context)

        var stores: List<Store> = listOf()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            var holder: ViewHolder? = null

            if (view != null) {
                // A recycled view whose tag is not a ViewHolder falls through to building a new
                // holder below.
                holder = view.tag as? ViewHolder
            } else {
                view = inflater.inflate(R.layout.listitem_store_search, parent, false)
            }

            if (holder == null) {
                holder = ViewHolder(
                        view!!.findViewById(R.id.text_store_name),
                        view.findViewById(R.id.text_store_address),
                        view.findViewById(R.id.text_distance),
                        view.findViewById(R.id.layout_distance_container)
                )
            }

            // A position past the end, such as the footer's, gets the view back unfilled.
            val store = getItem(position) ?: return view!!
            holder.textStoreName.text = store.name
            holder.textStoreAddress.text = store.address
            if (store.distance != null) {
                // Shown rounded to a whole number, e.g. 2.6 becomes "3".
                holder.textDistance.text = store.distance!!.roundToInt().toString()
                holder.layoutDistanceContainer.visibility = View.VISIBLE
            } else {
                holder.layoutDistanceContainer.visibility = View.GONE
            }
            return view!!
        }

        override fun getItem(position: Int): Store? {
            // Positions at or past the end yield null, and getItemId then returns -1.
            return if (stores.size <= position) {
                null
            } else {
                stores[position]
            }
        }

        override fun getItemId(position: Int): Long {
            return getItem(position)?.aeonId?.toLong() ?: -1
        }

        override fun getCount(): Int {
            return stores.size
        }

        override fun hasStableIds(): Boolean {
            // Ids are the store aeonIds from getItemId.
            return true
        }

        fun getPositionByItem(store: Store): Int {
            return stores.indexOf(store)
        }
    }

    private data class ViewHolder(
            val textStoreName: TextView,
            val textStoreAddress: TextView,
            val textDistance: TextView,
            val layoutDistanceContainer: View
    )

    companion object {
        /**
         * Bundle keys shared by onSaveInstanceState and onViewStateRestored.
         */
        private const val STATE_MAP_CENTER = "mapCenter"
        private const val STATE_MAP_ZOOM = "mapZoom"
    }

}
