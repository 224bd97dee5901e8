/*
 * Robolectric tests that drive MainActivity through the flyer tab, the favourite-store news page
 * and my page, then check the shown store names, the WebView URLs and the flyer tab's badge. Every
 * helper reads `main`, so each test first calls freshApp and assigns it from a launch call. idle
 * moves the paused main looper's clock so posted work runs, and screen polls until the main
 * container holds the wanted fragment. chooseFavoriteStore walks the picker from my page, then
 * waits for the stub server's state and for the progress dialog to close before it checks the
 * label.
 */
package jp.zenvolix.aeon_okaimono.flyer

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.fragment.FavoriteStoreFragment
import jp.zenvolix.aeon_okaimono.app.fragment.FlyerFragment
import jp.zenvolix.aeon_okaimono.app.fragment.mypage.MyPageFavoriteStoreFragment
import jp.zenvolix.aeon_okaimono.app.fragment.mypage.MyPageFragment
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launchAsMember
import jp.zenvolix.aeon_okaimono.launchAsMember2
import jp.zenvolix.aeon_okaimono.waitUntil
import com.braze.Braze
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.launch
import jp.zenvolix.aeon_okaimono.splashAsMember
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.request.MemberUpdateRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Flyer tab and its badge, and the favourite-store news page. */
@RunWith(RobolectricTestRunner::class)
class FlyerTest {
    /**
     * Reading this before a test assigns it throws UninitializedPropertyAccessException, so no
     * helper may run before the launch call.
     */
    private lateinit var main: MainActivity

    /**
     * Runs the main-looper tasks that fall due within ms (400 by default). The waits below pass 50
     * so that time moves a little on each check.
     */
    private fun idle(ms: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private inline fun <reified T : Fragment> screen(): View {
        // Each poll idles first so that fragment transactions can commit. The simple class name
        // only labels the wait.
        waitUntil(T::class.java.simpleName) { idle(50); main.supportFragmentManager.findFragmentById(R.id.layout_main_container) is T }
        // The `!!` holds because the wait just found a fragment of type T here. requireView throws
        // if that fragment has no view yet.
        return main.supportFragmentManager.findFragmentById(R.id.layout_main_container)!!.requireView()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    /**
     * The shadow records the last loadUrl call, so this stays null until the fragment has loaded a
     * page. The tests wait on that.
     */
    private fun url(view: View) = shadowOf(view.findViewById<WebView>(R.id.webview)).lastLoadedUrl
    /**
     * A hidden badge maps to "", so assertEquals("", badge()) passes whenever no badge count is
     * shown.
     */
    private fun badge() = main.findViewById<TextView>(R.id.badge_flyer).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /** My page's favourite store row -> prefecture -> store -> register, back on my page once saved. */
    private fun chooseFavoriteStore(prefId: Int, name: String) {
        // A filled pin code shows that the member has loaded. Only then is the first
        // favourite-store row tapped.
        val loaded = screen<MyPageFragment>()
        waitUntil("the member") { idle(50); text(loaded, R.id.text_pin_code).isNotEmpty() }
        loaded.findViewById<View>(R.id.layout_favorite_store1).performClick()
        val page = screen<MyPageFavoriteStoreFragment>()
        page.findViewById<View>(R.id.pulldown_prefecture).performClick()
        idle()
        // The idle above lets the dialog attach, so it can be found by its tag.
        val dialog = (main.supportFragmentManager.findFragmentByTag("SelectPrefectureDialog") as DialogFragment).requireView()
        // Setting the picker value directly selects the prefecture by id, for example 14 or 13 in
        // the test below.
        dialog.findViewById<NumberPicker>(R.id.picker_prefecture).value = prefId
        dialog.findViewById<View>(R.id.button_ok).performClick()
        val list = page.findViewById<ListView>(R.id.listview)
        // The list carries header views, so its adapter is a HeaderViewListAdapter. The wrapped
        // adapter holds only the store rows.
        val stores = (list.adapter as HeaderViewListAdapter).wrappedAdapter
        // The stores for the prefecture load after OK, so this polls until the named store
        // appears. The safe cast skips items that are not Store.
        waitUntil("the stores of $prefId") { idle(50); (0 until stores.count).any { (stores.getItem(it) as? Store)?.name == name } }
        // The +1 turns a wrapped index into a ListView position past one header row. For example,
        // wrapped index 2 is clicked as position 3.
        val position = (0 until stores.count).first { (stores.getItem(it) as Store).name == name } + 1
        list.performItemClick(null, position, list.adapter.getItemId(position))
        page.findViewById<View>(R.id.button_register).performClick()
        val myPage = screen<MyPageFragment>()
        // The expected server value is a one-element JSON array of the clicked row's id. An id of
        // 42, for example, gives "[42]".
        val saved = "[" + list.adapter.getItemId(position) + "]"
        // Polls the stub server's control state until this member's favorite_stores equals that
        // array, which proves the register request arrived.
        waitUntil("the saved store") { idle(50); StubServer.get("/_control/state").let { JSONObject(it).getJSONObject("members").getJSONObject("1000200030004000").get("favorite_stores").toString() == saved } }
        // Waits for the progress dialog to go, so my page has finished updating before its label
        // is read.
        waitUntil("the update to finish") { idle(50); main.supportFragmentManager.findFragmentByTag("dialogProgress") == null }
        assertEquals(name, text(myPage, R.id.text_favorite_store1))
    }

    /**
     * The member has two favourite stores. On the flyer tab the first store shows a flyer URL and
     * the second shows the no-flyer layout. The news page switches between the same two stores,
     * and its URL carries each store's code.
     */
    @Test
    fun flyerTabAndFavoriteStorePageSwitchBetweenTheTwoFavoriteStores() {
        freshApp()
        main = launchAsMember2()
        main.findViewById<View>(R.id.button_navi_flyer).performClick()
        val flyer = screen<FlyerFragment>()
        waitUntil("the first flyer") { idle(50); url(flyer) != null }
        assertEquals("おかいものマート 札幌中央店", text(flyer, R.id.text_store_name))
        assertEquals("https://pages.example/page/flyer/52001010", url(flyer))
        assertEquals(View.GONE, flyer.findViewById<View>(R.id.layout_flyer_no_exists).visibility)
        flyer.findViewById<View>(R.id.button_switch_store).performClick()
        assertEquals("おかいものマート 江別店", text(flyer, R.id.text_store_name))
        // After the switch the second store has no flyer, so the no-flyer layout is shown.
        assertEquals(View.VISIBLE, flyer.findViewById<View>(R.id.layout_flyer_no_exists).visibility)

        main.findViewById<View>(R.id.menu_item_favorite_store).performClick()
        val news = screen<FavoriteStoreFragment>()
        waitUntil("the first news page") { idle(50); url(news) != null }
        assertEquals("おかいものマート 札幌中央店", text(news, R.id.text_store_name))
        assertEquals("https://stores.example/shop/52001010/news/", url(news))
        news.findViewById<View>(R.id.button_switch_store).performClick()
        assertEquals("おかいものマート 江別店", text(news, R.id.text_store_name))
        // The first store's code 52001010 appears in both its flyer URL and its news URL.
        assertEquals("https://stores.example/shop/52002010/news/", url(news))
    }

    /**
     * The badge shows "1" at launch and clears once a flyer has loaded. Moving to a store without
     * a flyer keeps it hidden. Moving to a store with an unseen flyer brings "1" back.
     */
    @Test
    fun badgeShowsUntilTheFlyersAreSeenAndAgainForANewFavoriteStoreWithAFlyer() {
        freshApp()
        main = launchAsMember()
        waitUntil("the badge") { idle(50); badge() == "1" }
        main.findViewById<View>(R.id.button_navi_flyer).performClick()
        val flyer = screen<FlyerFragment>()
        waitUntil("the flyer") { idle(50); url(flyer) != null }
        // Loading a flyer on the tab marks it seen, so the badge goes.
        assertEquals("", badge())

        // チラシのない店舗へ変更: バッジは出ない。戻るとチラシタブはその店舗だけ
        main.findViewById<View>(R.id.menu_item_mypage).performClick()
        chooseFavoriteStore(14, "おかいものマート 川崎麻生店")
        assertEquals("", badge())
        // Back returns from my page to the flyer tab, which must then show the newly chosen store.
        main.onBackPressedDispatcher.onBackPressed()
        val back = screen<FlyerFragment>()
        // The tab reloads asynchronously, so this waits for the name instead of reading it at
        // once.
        waitUntil("the new store") { idle(50); text(back, R.id.text_store_name) == "おかいものマート 川崎麻生店" }
        assertEquals(View.VISIBLE, back.findViewById<View>(R.id.layout_flyer_no_exists).visibility)
        // There is only one favourite store now, so no switch button is offered.
        assertEquals(View.GONE, back.findViewById<View>(R.id.button_switch_store).visibility)

        // まだ見ていないチラシのある店舗へ変更: バッジが出る
        main.findViewById<View>(R.id.menu_item_mypage).performClick()
        chooseFavoriteStore(13, "おかいものマート 板橋店")
        // chooseFavoriteStore has already waited for the update to end, so the badge can be read
        // straight away.
        assertEquals("1", badge())
    }

    /** お気に入り店舗を外した会員: 起動時の属性はすべて送られ、チラシタブは読み込み中のまま残らない */
    @Test
    fun aMemberWithoutFavoriteStoresStartsAndOpensTheFlyerTab() {
        // The member's data is replaced before launch with an update that sends no favourite
        // stores. The launch must still send its user attributes, and the flyer tab must leave its
        // loading state with an empty store name.
        freshApp()
        val app = RuntimeEnvironment.getApplication()
        // Runs the splash step first. Its result is kept for launch so that the member update
        // below happens in between.
        val next = splashAsMember()
        // マイページと同じく、店舗なしで会員情報を更新して保存する
        runBlocking(Dispatchers.IO) {
            // Sets every attribute except favourite stores, so the saved member has none.
            val response = WebAPIClient.get(app).memberUpdate(MemberUpdateRequest().apply {
                gender = 2; birthday_yyyy = "1985"; birthday_mm = "06"; home_pref_id = 13; favorite_pref_id = 13
                email = "hanako.yamada@example.jp"; mail_magazine_flg = 1; credit_card_flg = 1; blue_waon_card_flg = 0
            })
            // Room needs this off the main thread, which is why it runs in runBlocking on IO. The
            // `!!` fails the test if the response carries no member.
            AppDatabase.getDatabase(app).memberDao().save(Member(response.member!!))
        }
        main = launch(next)
        // Waits until the Braze current user holds this attribute with the value 2, which is taken
        // here as the last attribute sent at startup.
        waitUntil("the last attributes") { idle(50); Braze.getInstance(app).currentUser?.attributes?.get("カード所持情報") == 2 }
        main.findViewById<View>(R.id.button_navi_flyer).performClick()
        val flyer = screen<FlyerFragment>()
        // A GONE loading layout shows that the tab finished loading even though the member has no
        // store.
        waitUntil("the flyer tab to load") { idle(50); flyer.findViewById<View>(R.id.layout_loading).visibility == View.GONE }
        assertEquals("", text(flyer, R.id.text_store_name))
    }
}
