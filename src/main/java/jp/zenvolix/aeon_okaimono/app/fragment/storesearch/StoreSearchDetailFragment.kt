/*
 * Shows one store, read from the local database by its AEONID, with a map marker and buttons for
 * directions, dialling, its web page and its flyers. newInstance stores the ID in the arguments,
 * and onViewCreated starts loadStore, which queries on the IO scope and then switches to the main
 * thread to set store and fill the text views. If no row is found, it pops the back stack instead.
 * The map and the store arrive by separate asynchronous paths, and prepareMap draws only once both
 * fields are set. Every button handler reads store and returns early while it is still null.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.storesearch

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import java.net.URLEncoder

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.storesearch.StoreFlyerActivity
import jp.zenvolix.aeon_okaimono.app.fragment.BaseFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Store

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StoreSearchDetailFragment : BaseFragment(), OnMapReadyCallback {
    companion object {

        /** 表示する店舗のAEONID引数 */
        const val ARG_STORE_AEON_ID = "storeAeonId"

        /**
         * 引数を指定してインスタンスを生成する。
         *
         * @param storeAeonId 店舗のAEONID
         */
        fun newInstance(storeAeonId: Int): StoreSearchDetailFragment {
            // loadStore later reads ARG_STORE_AEON_ID from this bundle, so the ID must be set here
            // rather than after the fragment is shown.
            return StoreSearchDetailFragment().apply {
                arguments = Bundle()
                arguments?.putInt(ARG_STORE_AEON_ID, storeAeonId)
            }
        }
    }

    /**
     * Coroutines launched here start on the IO dispatcher, so any UI work inside them has to
     * switch to Dispatchers.Main first.
     */
    private val scope = createCoroutineScope(Dispatchers.IO)

    /**
     * Set only by onMapReady and read by prepareMap.
     */
    private var map: GoogleMap? = null
    /**
     * Null until loadStore's query returns a row on the main thread.
     */
    private var store: Store? = null

    override fun getTransitionStyle() = TransitionStyle.SLIDE

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_store_search_detail, container, false)

        // MapFragment表示
        // In this screen's own manager, so the map goes with this view; replace drops the map of
        // an earlier view.
        SupportMapFragment().also {
            childFragmentManager.beginTransaction().apply {
                replace(R.id.map, it)
                commit()
            }
            it.getMapAsync(this)
        }

        view.findViewById<View>(R.id.button_route_search).setOnClickListener { startRouteSearch() }
        view.findViewById<View>(R.id.button_tel).setOnClickListener { startDial() }
        view.findViewById<View>(R.id.button_open_browser).setOnClickListener { openBrowser() }
        view.findViewById<View>(R.id.button_flyer).setOnClickListener { startFlyerActivity() }
        // Removes this screen by popping the manager that holds it, which returns to the previous
        // screen.
        view.findViewById<View>(R.id.button_back).setOnClickListener { fragmentManager?.popBackStack() }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadStore()
    }

    /**
     * 店舗情報をDBから取得して表示する。
     */
    private fun loadStore() {
        // A fragment with no context is not attached, so no load is started.
        val ctx = context ?: return
        // The exception is thrown only when the arguments bundle is missing entirely; a bundle
        // without the key makes getInt return 0.
        val storeAeonId = arguments?.getInt(ARG_STORE_AEON_ID)
            ?: throw IllegalArgumentException("storeAeonId is not specified.")

        scope.launch {
            val db = AppDatabase.getDatabase(ctx)
            // Read on the IO thread and set on the main thread, where prepareMap and the button
            // handlers read it. Until it is set, those handlers do nothing.
            val found = db.storeDao().findByAeonId(storeAeonId)

            withContext(Dispatchers.Main) {
                store = found
                store?.let {
                    showStore(it)
                } ?: also {
                    // DBから取得できなかったら戻る
                    fragmentManager?.popBackStack()
                }
            }
        }
    }

    /**
     * 店舗情報を画面に表示する
     */
    private fun showStore(store: Store) {
        // The view can be gone if it was destroyed while the query ran; in that case nothing is
        // drawn.
        val view = getView() ?: return

        view.findViewById<TextView>(R.id.text_store_name).text = store.name
        view.findViewById<TextView>(R.id.text_store_address).text = store.address
        view.findViewById<TextView>(R.id.text_tel).text = store.tel

        prepareMap()
    }

    /**
     * Map準備完了時の処理
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.map = googleMap
        prepareMap()
    }

    /**
     * Map準備
     */
    private fun prepareMap() {
        val map = this.map ?: return
        val store = this.store ?: return
        // A store without a position has nothing to show on the map.
        val lat = store.lat ?: return
        val lng = store.lng ?: return
        map.run {
            // Draws only once both the map and the store exist. onMapReady and showStore each call
            // this, so whichever finishes last does the drawing.
            moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 15f))
            val options = MarkerOptions()
                .position(LatLng(lat, lng))
                .title(store.name)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker))
                .anchor(0.5f, 0.79f)
            addMarker(options)
        }
    }


    /**
     * ルート検索を開始する。
     */
    private fun startRouteSearch() {
        val store = this.store ?: return
        val s = StringBuilder()
        s.append("https://www.google.com/maps/dir/?api=1")
        s.append("&travelmode=driving")
        // The destination is "lat,lng (name)", URL-encoded. For example, 35.0, 139.0 and the name
        // "A B" give 35.0%2C139.0+%28A+B%29.
        s.append("&destination=" + URLEncoder.encode("${store.lat},${store.lng} (${store.name})", "UTF-8"))

        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        // Restricts the intent to the Google Maps app instead of letting the system choose among
        // handlers.
        intent.setPackage("com.google.android.apps.maps")
        intent.data = Uri.parse(s.toString())
        startActivity(intent)
    }

    /**
     * 電話画面を開く。
     */
    private fun startDial() {
        val store = this.store ?: return
        // ACTION_DIAL only fills the dialler with the number; the user still places the call.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${store.tel}"))
        startActivity(intent)
    }

    /**
     * ブラウザを開く。
     */
    private fun openBrowser() {
        val store = this.store ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(store.url))
        startActivity(intent)
    }

    /**
     * 当チラシ一覧画面を開く。
     */
    private fun startFlyerActivity() {
        val store = this.store ?: return
        val ctx = context ?: return
        val intent = Intent(ctx, StoreFlyerActivity::class.java)
        // Only the ID is passed, so the flyer screen looks up the store itself.
        intent.putExtra(StoreFlyerActivity.EXTRA_STORE_AEON_ID, store.aeonId)
        // Builds a scene transition from the hosting activity to animate the switch to the flyer
        // screen.
        val options = ActivityOptions.makeSceneTransitionAnimation(activity!!).toBundle()
        startActivity(intent, options)
    }
}
