/*
 * Drives the store search screens of the main activity under Robolectric with taps, list clicks,
 * map camera moves, picker dialogs and the back button. Before each test, start grants both
 * location permissions, sets a fixed current location, launches as a member and opens store search
 * from the drawer. Every helper works on whichever fragment currently sits in
 * layout_main_container. After each action the paused main looper is advanced, and checks poll
 * with waitUntil until the screen has loaded. The tests cover keyword search through store detail,
 * its four buttons and the flyer; nearby search as the map zoom changes; and prefecture search
 * with and without the subclass dialog.
 */
package jp.zenvolix.aeon_okaimono.storesearch

import android.Manifest
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.activity.storesearch.StoreFlyerActivity
import jp.zenvolix.aeon_okaimono.app.fragment.storesearch.StoreSearchDetailFragment
import jp.zenvolix.aeon_okaimono.app.fragment.storesearch.StoreSearchFragment
import jp.zenvolix.aeon_okaimono.app.fragment.storesearch.StoreSearchKeywordFragment
import jp.zenvolix.aeon_okaimono.app.fragment.storesearch.StoreSearchNearByFragment
import jp.zenvolix.aeon_okaimono.app.fragment.storesearch.StoreSearchPrefectureFragment
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launch
import jp.zenvolix.aeon_okaimono.launchAsMember
import jp.zenvolix.aeon_okaimono.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Store search from the drawer (keyword, nearby on the map, prefecture and subclass), store detail, flyer. */
@RunWith(RobolectricTestRunner::class)
class StoreSearchTest {
    /**
     * The activity that every helper reads from; it is set anew in start for each test.
     */
    private lateinit var main: MainActivity

    @Before
    fun start() {
        freshApp()
        // The permissions and the test location are set before launchAsMember, so they are in
        // place before any screen of the activity runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // 現在地: 東京都内（板橋店まで約10km、品川店まで約11km）
        LocationServices.setLastLocationForTest(Location("test").apply { latitude = 35.70; longitude = 139.68 })
        main = launchAsMember()
        // The drawer item is clicked and the looper advanced, so each test begins on the store
        // search screen.
        main.findViewById<View>(R.id.menu_item_store_search).performClick()
        idle()
    }

    /**
     * Runs the main looper's tasks that fall within the next ms of virtual time. The default of
     * 400 ms gives a click's posted work and fragment transactions time to finish.
     */
    private fun idle(ms: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Each check advances the looper by 50 ms before it looks at the container, so an animated or
     * posted replacement can land. T is reified, so the type check and the cast work at run time.
     */
    private inline fun <reified T : Fragment> screen(): T {
        waitUntil(T::class.java.simpleName) { idle(50); main.supportFragmentManager.findFragmentById(R.id.layout_main_container) is T }
        return main.supportFragmentManager.findFragmentById(R.id.layout_main_container) as T
    }

    /**
     * The view is looked up in the fragment shown now. The !! fails if the container holds no
     * fragment. A 400 ms idle follows every tap.
     */
    private fun tap(id: Int) { main.supportFragmentManager.findFragmentById(R.id.layout_main_container)!!.requireView().findViewById<View>(id).performClick(); idle() }

    /** The list's rows as shown: "name" or "name 10km". */
    private fun rows(list: ListView) = (list.adapter as HeaderViewListAdapter).wrappedAdapter.let { a ->
        (0 until a.count).map { a.getView(it, null, list) }.map { row ->
            row.findViewById<TextView>(R.id.text_store_name).text.toString() +
                if (row.findViewById<View>(R.id.layout_distance_container).visibility == View.VISIBLE) " " + row.findViewById<TextView>(R.id.text_distance).text + "km" else ""
        }
    }

    /** The map fragments of the screen shown, and of the activity itself (none: each map goes with its screen). */
    private fun maps() = listOf(main.supportFragmentManager.findFragmentById(R.id.layout_main_container)!!.childFragmentManager, main.supportFragmentManager)
        .map { fm -> fm.fragments.filterIsInstance<SupportMapFragment>() }

    /**
     * The last map fragment of the shown screen is used. getMapAsync hands the map over in a
     * callback, and the idle lets that callback run. The !! fails if it has not run.
     */
    private fun map(): GoogleMap {
        var map: GoogleMap? = null
        maps()[0].last().getMapAsync { map = it }
        idle()
        return map!!
    }

    /**
     * Dialogs are looked up by tag in the activity's fragment manager, polling 50 ms at a time
     * until the tag appears.
     */
    private fun dialog(tag: String): View {
        waitUntil(tag) { idle(50); main.supportFragmentManager.findFragmentByTag(tag) != null }
        return (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    @Test
    fun keywordSearchOpensTheStoreDetailWithItsIntentsAndFlyer() {
        tap(R.id.button_keyword)
        val keyword = screen<StoreSearchKeywordFragment>().requireView()
        // The search is started through the IME search action on the text field, as the keyboard's
        // search key would start it.
        keyword.findViewById<EditText>(R.id.edittext_keyword).apply { setText("板橋") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = keyword.findViewById<ListView>(R.id.listview)
        waitUntil("the search result") { idle(50); rows(list).isNotEmpty() }
        assertEquals(listOf("おかいものマート 板橋店"), rows(list))
        assertEquals("「板橋」の検索結果", keyword.findViewById<TextView>(R.id.text_search_condition).text.toString())

        // List positions count header views, which rows() leaves out, so this list's first store
        // is clicked at position 1.
        list.performItemClick(null, 1, list.adapter.getItemId(1))
        val detail = screen<StoreSearchDetailFragment>().requireView()
        // A non-empty phone number shows that the store has loaded; the dial intent checked below
        // uses that number.
        waitUntil("the store") { idle(50); detail.findViewById<TextView>(R.id.text_tel).text.isNotEmpty() }
        assertEquals("東京都板橋区成増2丁目1-2", detail.findViewById<TextView>(R.id.text_store_address).text.toString())
        // distinct() lets the check pass however many markers share the store's position.
        assertEquals(listOf(LatLng(35.777, 139.633)), map().markers.map { it.position }.distinct())

        // nextStartedActivity hands back the oldest intent not yet read and removes it, so
        // started[i] belongs to the i-th button only if each tap starts exactly one activity.
        val started = listOf(R.id.button_tel, R.id.button_open_browser, R.id.button_route_search, R.id.button_flyer).map {
            tap(it); shadowOf(main).nextStartedActivity
        }
        assertEquals(Intent.ACTION_DIAL to "tel:03-5222-0013", started[0].action to started[0].dataString)
        assertEquals("https://stores.example/shop/10501020/", started[1].dataString)
        assertEquals("com.google.android.apps.maps", started[2].`package`)
        // The route's destination is the marker's latitude and longitude, with the comma
        // URL-encoded as %2C.
        assertTrue(started[2].dataString!!.contains("destination=35.777%2C139.633"))
        // Robolectric does not start the flyer activity by itself, so the test launches it with
        // the intent the button produced.
        val flyer = launch<StoreFlyerActivity>(started[3])
        val web = flyer.findViewById<WebView>(R.id.webview)
        waitUntil("the flyer page") { idle(50); shadowOf(web).lastLoadedUrl != null }
        assertEquals("https://pages.example/page/flyer/10501020", shadowOf(web).lastLoadedUrl)
        assertEquals(View.GONE, flyer.findViewById<View>(R.id.layout_flyer_no_exists).visibility)

        // チラシのない店舗（川崎麻生店）は「現在掲載中のチラシはありません」
        val none = launch<StoreFlyerActivity>(Intent(main, StoreFlyerActivity::class.java).putExtra("storeAeonId", 10502010))
        waitUntil("the no-flyer notice") { idle(50); none.findViewById<View>(R.id.layout_flyer_no_exists).visibility == View.VISIBLE }
        // For a store with no flyer the WebView is never given a URL, so lastLoadedUrl stays null.
        assertEquals(null, shadowOf(none.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun nearbySearchListsTheStoresInsideTheMapByDistance() {
        tap(R.id.button_nearby)
        val nearby = screen<StoreSearchNearByFragment>().requireView()
        val list = nearby.findViewById<ListView>(R.id.listview)
        // 現在地の周り（ズーム15）に店舗がないので、最寄りの板橋店へ地図が移る。距離はkmで表示
        waitUntil("the nearest store") { idle(50); rows(list).isNotEmpty() }
        val map = map()
        // The camera's target is the same store position as the detail marker in the keyword test.
        assertEquals(LatLng(35.777, 139.633), map.cameraPosition.target)
        assertEquals(listOf("おかいものマート 板橋店 10km"), rows(list))
        assertEquals(listOf("おかいものマート 板橋店"), map.markers.map { it.title })

        // 最寄り店舗への移動と検索が終わるのを待つ
        val settled = System.currentTimeMillis() + 1_500
        // Each check also idles 50 ms, so pending work keeps running while the 1,500 ms pass.
        waitUntil("the first search to settle") { idle(50); System.currentTimeMillis() > settled }
        // ズーム10: 見えている範囲の店舗だけ（さいたま西店は範囲外）、近い順
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(35.70, 139.68), 10f))
        // The check waits for exactly three rows, not just for a non-empty list, because the list
        // still holds the earlier one-row result. The rows are ordered 10, 11 and 19 km; the
        // markers are compared as a set, which ignores their order.
        waitUntil("the stores in view") { idle(50); rows(list).size == 3 }
        assertEquals(listOf("おかいものマート 板橋店 10km", "おかいものマート 品川店 11km", "おかいものマート 川崎麻生店 19km"), rows(list))
        assertEquals(setOf("おかいものマート 板橋店", "おかいものマート 品川店", "おかいものマート 川崎麻生店"), map.markers.map { it.title }.toSet())

        // ズーム9未満では検索せず、拡大を促す
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(35.70, 139.68), 8.5f))
        // One idle is enough here, because no search result has to arrive.
        idle()
        assertEquals(emptyList<String>(), rows(list))
        assertEquals(0, map.markers.size)
        assertEquals(View.VISIBLE, nearby.findViewById<View>(R.id.layout_zoom_too_wide).visibility)

        // 「最寄りの店舗」で最寄りの店舗へ戻り、一覧から店舗詳細へ
        tap(R.id.button_show_nearby_store)
        waitUntil("the nearest store again") { idle(50); rows(list).isNotEmpty() }
        assertEquals(listOf("おかいものマート 板橋店 10km"), rows(list))
        // Here the first store is at position 0, unlike the keyword list.
        list.performItemClick(null, 0, list.adapter.getItemId(0))
        val detail = screen<StoreSearchDetailFragment>().requireView()
        waitUntil("the store") { idle(50); detail.findViewById<TextView>(R.id.text_store_name).text.isNotEmpty() }
        assertEquals("おかいものマート 板橋店", detail.findViewById<TextView>(R.id.text_store_name).text.toString())

        // 戻ると、一覧の画面には地図が一枚だけ。詳細の地図は詳細と一緒に消える
        main.onBackPressedDispatcher.onBackPressed()
        screen<StoreSearchNearByFragment>()
        idle()
        // [1, 0] means one map fragment under the nearby screen and none in the activity's
        // manager, so the detail's map went away with the detail.
        assertEquals(listOf(1, 0), maps().map { it.size })
    }

    @Test
    fun prefectureSearchAsksForASubclassOnlyWhereThePrefectureHasThem() {
        // 東京都（サブクラスなし）: そのまま一覧
        tap(R.id.button_prefecture)
        // OK is pressed without touching the pickers, and this gives Tokyo, as the condition text
        // checked below shows.
        dialog("SelectPrefectureDialog").findViewById<View>(R.id.button_ok).performClick()
        idle()
        var result = screen<StoreSearchPrefectureFragment>().requireView()
        var list = result.findViewById<ListView>(R.id.listview)
        // 距離を計算して近い順に並ぶまで待つ
        waitUntil("Tokyo's stores nearest first") { idle(50); rows(list) == listOf("おかいものマート 板橋店 10km", "おかいものマート 品川店 11km") }
        assertEquals("東京都の店舗", result.findViewById<TextView>(R.id.text_search_condition).text.toString())

        // 北海道 -> 道央
        main.onBackPressedDispatcher.onBackPressed()
        screen<StoreSearchFragment>()
        tap(R.id.button_prefecture)
        val pickers = dialog("SelectPrefectureDialog")
        val area = pickers.findViewById<NumberPicker>(R.id.picker_area)
        // Setting value from code does not call a NumberPicker's OnValueChangeListener. The test
        // therefore calls it itself, with old value 3 and new value 1, so the prefecture picker is
        // refilled as it would be after a user change.
        area.value = 1
        shadowOf(area).onValueChangeListener.onValueChange(area, 3, 1)
        // displayedValues is indexed from minValue, so the shown name is displayedValues[value -
        // minValue].
        assertEquals("北海道", pickers.findViewById<NumberPicker>(R.id.picker_prefecture).let { it.displayedValues[it.value - it.minValue] })
        pickers.findViewById<View>(R.id.button_ok).performClick()
        idle()
        val subclass = dialog("SelectSubclassDialog")
        // Subclass value 2 yields 道央, as the condition text below confirms.
        subclass.findViewById<NumberPicker>(R.id.picker_subclass).value = 2
        subclass.findViewById<View>(R.id.button_ok).performClick()
        idle()
        result = screen<StoreSearchPrefectureFragment>().requireView()
        list = result.findViewById(R.id.listview)
        // The distances are measured from the test location in Tokyo: 809 km to 千歳店 and 837 km to
        // 江別店.
        waitUntil("the subclass's stores nearest first") { idle(50); rows(list) == listOf("おかいものマート 千歳店 809km", "おかいものマート 江別店 837km") }
        assertEquals("北海道（道央）の店舗", result.findViewById<TextView>(R.id.text_search_condition).text.toString())
    }
}
