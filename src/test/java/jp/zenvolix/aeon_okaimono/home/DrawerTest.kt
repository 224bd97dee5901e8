/*
 * Robolectric tests that open each drawer entry from the home screen, then check the page
 * fragment, its WebView URL, the SNS tabs, the commercial-movie timeline and list, and how the
 * contact page routes links. The tall screen qualifier lets every RecyclerView row be laid out,
 * including the home footer at adapter position 3. openFromDrawer waits for home, taps its menu
 * button, plays the drawer animation through drawerOpen and taps an item found by its resource
 * name. loadedUrl waits for the WebView to record a load. Outside-app launches are checked by
 * installing a viewer for a scheme and reading the recorded activity starts.
 */
package jp.zenvolix.aeon_okaimono.home

import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.braze.Braze
import com.braze.models.cards.BannerImageCard
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.fragment.ContactFragment
import jp.zenvolix.aeon_okaimono.app.fragment.FaqFragment
import jp.zenvolix.aeon_okaimono.app.fragment.HomeFragment
import jp.zenvolix.aeon_okaimono.app.fragment.HowToTransitionFragment
import jp.zenvolix.aeon_okaimono.app.fragment.ManageFragment
import jp.zenvolix.aeon_okaimono.app.fragment.NetSuperFragment
import jp.zenvolix.aeon_okaimono.app.fragment.OnlineStoreFragment
import jp.zenvolix.aeon_okaimono.app.fragment.TermsFragment
import jp.zenvolix.aeon_okaimono.app.fragment.WebViewBaseFragment
import jp.zenvolix.aeon_okaimono.app.fragment.cmmovie.CmMovieFragment
import jp.zenvolix.aeon_okaimono.app.fragment.cmmovie.CmMovieListFragment
import jp.zenvolix.aeon_okaimono.app.fragment.cmmovie.CmMovieTimelineFragment
import jp.zenvolix.aeon_okaimono.app.fragment.sns.SnsFragment
import jp.zenvolix.aeon_okaimono.app.fragment.sns.SnsWebViewFragment
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launchAsMember
import jp.zenvolix.aeon_okaimono.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The drawer's pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class DrawerTest {
    /**
     * Every test starts from a fresh app state.
     */
    @Before
    fun setUp() = freshApp()

    private fun MainActivity.openFromDrawer(item: String) {
        // Waits for HomeFragment each time, so the caller must be back on home first. The loop
        // below pops the back stack to get there.
        waitForScreen<HomeFragment>().requireView().byId("button_menu").performClick()
        // drawerOpen advances the looper and scroll frame by frame. Without this the drawer would
        // stay mid-slide and the item could not be tapped.
        waitUntil("the drawer to open") { drawerOpen() }
        // Looks the item up inside the drawer container instead of the whole window.
        findViewById<android.view.View>(R.id.layout_drawer_container).byId(item).performClick()
    }

    private fun loadedUrl(page: WebViewBaseFragment): String? {
        // webView is null until the fragment's view exists, so the let guards the check. The `!!`
        // below holds once the wait has passed.
        waitUntil("a page to load") { page.webView?.let { shadowOf(it).lastLoadedUrl } != null }
        return shadowOf(page.webView!!).lastLoadedUrl
    }

    @Test
    fun eachDrawerItemOpensItsPageWithItsUrl() {
        val main = launchAsMember()
        // Each triple holds the drawer item's id name, the fragment it should show and the URL it
        // should load.
        val pages = listOf(
            Triple("menu_item_faq", FaqFragment::class.java, "https://pages.example/page/faq/"),
            Triple("menu_item_contact", ContactFragment::class.java, "https://pages.example/page/contact/"),
            Triple("menu_item_terms", TermsFragment::class.java, "https://pages.example/page/terms/"),
            Triple("menu_item_net_super", NetSuperFragment::class.java, "https://pages.example/page/netsuper/0105"),
            Triple("menu_item_online_store", OnlineStoreFragment::class.java, "https://pages.example/page/onlinestore/0105"),
            Triple("menu_item_manage", ManageFragment::class.java, "https://pages.example/page/manage/0105"))
        for ((item, screen, url) in pages) {
            main.openFromDrawer(item)
            // The check needs both the right type and a created view before loadedUrl can read the
            // WebView.
            waitUntil(screen.simpleName) { screen.isInstance(main.screen()) && main.screen()!!.view != null }
            // The item name is the assertion message, so a failure names the entry that loaded the
            // wrong URL.
            assertEquals(item, url, loadedUrl(main.screen() as WebViewBaseFragment))
            // Lets the drawer finish closing, so the next pass opens it from closed.
            waitUntil("the drawer to close") { !main.drawerOpen() }
            // Returns to home, which the next openFromDrawer waits for.
            main.supportFragmentManager.popBackStack()
        }
        // This entry is not a WebView page, so it is checked by a heading among its visible texts.
        main.openFromDrawer("menu_item_transition")
        val howTo = main.waitForScreen<HowToTransitionFragment>()
        assertTrue(texts(howTo.requireView()).contains("機種変更時の引き継ぎ方法"))
    }

    @Test
    fun snsTabsShowTheCorporationsPagesAndTheFooterButtonPicksItsTab() {
        // Adds three banner cards before launch. The home list then has three banner rows, which
        // puts the footer at adapter position 3 for the check at the end.
        Braze.getInstance(RuntimeEnvironment.getApplication()).addContentCardsForTest((1..3).map {
            BannerImageCard("c$it", "https://img.example/$it.png", null, mapOf("Banner_id" to "B$it", "Priority" to "$it"))
        })
        val main = launchAsMember()
        main.openFromDrawer("menu_item_sns")
        val sns = main.waitForScreen<SnsFragment>()
        val pager = sns.requireView().findViewById<ViewPager>(R.id.viewpager)
        // The tabs load asynchronously, and the count reaching 3 means all of them are in place.
        waitUntil("the tabs") { pager.adapter!!.count == 3 }
        assertEquals(listOf("Instagram", "X", "Facebook"), texts(sns.requireView().byId("tablayout")))
        val urls = (0 until 3).map { position ->
            pager.currentItem = position
            // ViewPager keeps neighbouring pages alive as child fragments. Only the resumed
            // SnsWebViewFragment is taken, so each URL belongs to the page just selected.
            waitUntil("page $position") { sns.childFragmentManager.fragments.any { it is SnsWebViewFragment && it.isResumed && it.webView?.let { w -> shadowOf(w).lastLoadedUrl } != null } }
            shadowOf(sns.childFragmentManager.fragments.first { it is SnsWebViewFragment && it.isResumed }.let { (it as SnsWebViewFragment).webView!! }).lastLoadedUrl
        }
        assertEquals(listOf("https://social.example/instagram/okaimono", "https://social.example/x/okaimono",
            "https://social.example/facebook/okaimono"), urls)

        // ホームのフッターの X ボタンは X のタブを開く
        main.supportFragmentManager.popBackStack()
        val home = main.waitForScreen<HomeFragment>()
        val rv = home.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        // findViewHolderForAdapterPosition returns null until the footer row is laid out. It is
        // also awaited after the adapter reports X as visible.
        waitUntil("the footer") { home.adapter.snsTwitterVisible && rv.findViewHolderForAdapterPosition(3) != null }
        // The X button should open the SNS screen on tab 1, the X position in the tab order
        // checked above.
        rv.findViewHolderForAdapterPosition(3)!!.itemView.byId("button_twitter").performClick()
        val x = main.waitForScreen<SnsFragment>()
        val xPager = x.requireView().findViewById<ViewPager>(R.id.viewpager)
        waitUntil("the X tab") { xPager.adapter!!.count == 3 && xPager.currentItem == 1 }
    }

    @Test
    fun cmMovieTimelineCuesEachMovieAndTheListOpensTheVideo() {
        // Registers an app for the vnd.youtube scheme, so the video VIEW intent resolves and is
        // recorded as a start.
        installViewer("vnd.youtube")
        val main = launchAsMember()
        main.openFromDrawer("menu_item_cm_movie")
        val cm = main.waitForScreen<CmMovieFragment>()
        // The timeline is the pager's first child fragment.
        val timeline = cm.childFragmentManager.fragments.filterIsInstance<CmMovieTimelineFragment>().first()
        val rv = timeline.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        waitUntil("the timeline") { rv.childCount == 3 }
        // Each timeline row's holder reports the video id it has cued, in row order.
        assertEquals(listOf("Qm7Rt2LpX0a", "Vb4Nc8HsK1d", "Pz9Wd3FgJ6e"),
            (0 until 3).map { (rv.findViewHolderForAdapterPosition(it) as CmMovieTimelineFragment.ViewHolder).currentVideoId })
        assertEquals(listOf("新生活応援 篇", "アプリでおトク 篇", "毎月のお客さま感謝デー 篇"), texts(rv))

        // Page 1 of the pager is the movie list.
        cm.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        val list = cm.childFragmentManager.fragments.filterIsInstance<CmMovieListFragment>().first()
        waitUntil("the list page") { list.isResumed && list.requireView().findViewById<RecyclerView>(R.id.recyclerview).childCount == 3 }
        // Earlier starts are dropped, so nextStarted returns the one this click causes.
        clearStartedActivities()
        list.requireView().findViewById<RecyclerView>(R.id.recyclerview).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val video = nextStarted()
        // The intent's data is the scheme followed by the id of the second movie, and the same id
        // is passed as an extra.
        assertEquals("vnd.youtube:Vb4Nc8HsK1d", video.dataString)
        assertEquals("Vb4Nc8HsK1d", video.getStringExtra("VIDEO_ID"))
    }

    @Test
    fun contactOpensOtherLinksInTheBrowserAndFaqLinksInline() {
        // Registers an https viewer, so an outside link can open in a browser app.
        installViewer("https")
        val main = launchAsMember()
        main.openFromDrawer("menu_item_contact")
        val contact = main.waitForScreen<ContactFragment>()
        // Waits for the first load so that the WebView and its client are in place.
        loadedUrl(contact)
        val webView = contact.webView!!
        val client = shadowOf(webView).webViewClient
        // A minimal request of the kind a user's tap produces: a main-frame GET with a gesture and
        // no redirect.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        clearStartedActivities()
        // True means the client took the URL itself, here by starting the outside viewer whose
        // intent is read next.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://form.example/inquiry")))
        assertEquals("https://form.example/inquiry", nextStarted().dataString)
        // False leaves the FAQ link for the WebView to load inline.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://pages.example/page/faq")))
    }
}
