/*
 * Walks the stamp screens under Robolectric with legacy graphics: the list reached from home, a
 * stamp card with its coupon banner, the Pandora rank-up, the royalty tab opened by a link, the
 * circles and dates drawn on a card, and the web page shown to a member without stamps. Deep links
 * become splash intents by running UrlSchemeHandlerActivity in link; those go to launchAsMember or
 * runSplash. Screens are found through current, the fragment in the main container, and detail
 * pages through the resumed child of StampDetailFragment. Waits go through await, which steps
 * frame by frame once the choreographer is paused, as the Pandora part requires.
 */
package jp.zenvolix.aeon_okaimono.stamp

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.activity.UrlSchemeHandlerActivity
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponFragment
import jp.zenvolix.aeon_okaimono.app.fragment.stamp.StampDetailFragment
import jp.zenvolix.aeon_okaimono.app.fragment.stamp.StampDetailPandoraFragment
import jp.zenvolix.aeon_okaimono.app.fragment.stamp.StampDetailRoyaltyFragment
import jp.zenvolix.aeon_okaimono.app.fragment.stamp.StampDetailStampFragment
import jp.zenvolix.aeon_okaimono.app.fragment.stamp.StampListFragment
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.home.M2_KEYS
import jp.zenvolix.aeon_okaimono.launch
import jp.zenvolix.aeon_okaimono.launchAsMember
import jp.zenvolix.aeon_okaimono.runSplash
import jp.zenvolix.aeon_okaimono.view.ProgressCircle
import jp.zenvolix.aeon_okaimono.view.StampCardView
import jp.zenvolix.aeon_okaimono.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLegacyCanvas
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Legacy graphics mode lets a plain Canvas record its circles and texts through
 * ShadowLegacyCanvas, which the card drawing test reads.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class StampTest {

    /** Home's stamp button -> list -> stamp card with its coupon banner -> coupons; Pandora rank-up. */
    @Test
    fun stampListDetailCouponBannerAndPandoraRankUp() {
        freshApp()
        val main = launchAsMember()
        await("home") { current(main)?.view?.findViewById<View>(R.id.button_stamp) != null }
        // The wait only proves the button exists, so it is looked up again through requireView
        // before the click.
        current(main)!!.requireView().findViewById<View>(R.id.button_stamp).performClick()
        val list = openList(main)
        val first = row(list, 0)
        assertEquals("お買い物スタンプカード", first.findViewById<TextView>(R.id.text_stamp_name).text.toString())
        assertEquals("+2", first.findViewById<TextView>(R.id.text_update).text.toString())

        first.findViewById<View>(R.id.layout_container).performClick()
        var page = page<StampDetailStampFragment>(main)
        // The detail's tab layout is hidden for this card, while the royalty link test finds the
        // pager on its second page.
        assertEquals(View.GONE, current(main)!!.requireView().findViewById<View>(R.id.tablayout).visibility)
        assertEquals("4", text(page, R.id.text_current_num))
        assertEquals("10", text(page, R.id.text_comp_num))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.layout_coupon_achieved).visibility)
        assertEquals("スタンプ10個達成！クーポンをプレゼント", text(page, R.id.text_stamp_achievement))
        page.findViewById<View>(R.id.button_coupon).performClick()
        await("the coupons") { current(main) is CouponFragment }

        // Back on the card the banner of this completion stays closed.
        main.onBackPressed()
        // The card page is fetched afresh after back instead of reusing the earlier view.
        page = page<StampDetailStampFragment>(main)
        assertEquals(View.GONE, page.findViewById<View>(R.id.layout_coupon_achieved).visibility)

        main.onBackPressed()
        // row scrolls the Pandora card at position 2 into view first, so its view holder is bound
        // before the click.
        val pandoraRow = row(openList(main), 2)
        // The Pandora card blinks its expiry date for ever, so from here frames are run one by one.
        ShadowChoreographer.setPaused(true)
        // From here every await steps frames itself, because plain waitUntil would not end while
        // the date blinks.
        pandoraRow.findViewById<View>(R.id.layout_container).performClick()
        val pandora = page<StampDetailPandoraFragment>(main)
        assertEquals("シルバー（5％OFF）", text(pandora, R.id.text_rank))
        assertEquals(View.VISIBLE, pandora.findViewById<View>(R.id.layout_rankup).visibility)
        assertEquals("ゴールドランクにアップする", text(pandora, R.id.button_rankup))
        pandora.findViewById<View>(R.id.button_rankup).performClick()
        await("the rank-up to be confirmed") { pandora.findViewById<View>(R.id.layout_rankup).visibility == View.GONE }
        // Row 33 on the server shows rank_state 0 once the rank-up has gone through.
        assertEquals(0, serverStamp(33).getJSONObject("pandora").getInt("rank_state"))
        // Redrawn at the new rank, with its one log line once.
        assertEquals("ゴールド（10％OFF）", text(pandora, R.id.text_rank))
        assertEquals(2, pandora.findViewById<ViewGroup>(R.id.layout_stamp_history).childCount)
    }

    /** A /stamp/{id}/royal link opens that stamp on its royalty tab. */
    @Test
    fun royalLinkOpensRoyaltyTab() {
        freshApp()
        val main = launchAsMember(link("shop-app://coupon.shop-app.example/stamp/32/royal"))
        val royalty = page<StampDetailRoyaltyFragment>(main)
        // Item 1 of the pager is the royalty tab, chosen by the royal suffix of the link.
        assertEquals(1, current(main)!!.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem)
        assertEquals(42, royalty.findViewById<ProgressCircle>(R.id.progress).progress)
        // 42,800 spent plus the 7,200 still needed makes 50,000, the threshold whose layout is
        // shown, while the 30,000 one shows as achieved.
        assertEquals("42,800", text(royalty, R.id.text_total_amount))
        assertEquals("7,200", text(royalty, R.id.text_remaining_next_coupon))
        assertEquals(View.VISIBLE, royalty.findViewById<View>(R.id.layout_remaining30000_achieved).visibility)
        assertEquals(View.VISIBLE, royalty.findViewById<View>(R.id.layout_remaining50000).visibility)
    }

    /** The card has comp_num slots and stamps the history's stamps oldest first, each with its date. */
    @Test
    fun stampCardCountsHistoryStamps() {
        freshApp()
        val main = launchAsMember(link("shop-app://coupon.shop-app.example/stamp/31/"))
        val card = page<StampDetailStampFragment>(main).findViewById<StampCardView>(R.id.stamp_card)
        // A Canvas without a bitmap is enough, as the legacy shadow only records the calls made on
        // it.
        val canvas = Canvas()
        card.draw(canvas)
        val shadow = Shadow.extract<ShadowLegacyCanvas>(canvas)
        // One entry per drawn circle, holding its paint style: 10 circles for the 10 slots, 4
        // filled ones for the stamps.
        val circles = (0 until shadow.circlePaintHistoryCount).map { shadow.getDrawnCircle(it).paint.style }
        assertEquals(10, circles.size)
        assertEquals(4, circles.count { it == Paint.Style.FILL })
        // The four filled circles are drawn first, so stamps fill slots from the start of the
        // card.
        assertEquals(listOf(Paint.Style.FILL), circles.take(4).distinct())
        val texts = (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text }
        // One date per stamp: two from 8 days ago, then two from yesterday.
        assertEquals(listOf(daysAgo(8), daysAgo(8), daysAgo(1), daysAgo(1)), texts)
    }

    /** A member without stamps sees the empty-stamp page of their company. */
    @Test
    fun memberWithoutStampsSeesEmptyPage() {
        freshApp()
        // Seeds default.realm with the M2_KEYS device and secret keys before the splash runs, so
        // the app starts with that key pair instead of launchAsMember's member.
        File(RuntimeEnvironment.getApplication().filesDir, "default.realm").writeText(
            """{"us_user_data":[{"key":"device_key","value":"${M2_KEYS.first}"},{"key":"secret_key","value":"${M2_KEYS.second}"}]}"""
        )
        val main: MainActivity = launch(runSplash(link("shop-app://coupon.shop-app.example/stamp/list/")))
        var webView: WebView? = null
        waitUntil("the empty-stamp page") {
            // The safe cast keeps the wait going while another fragment still fills the container.
            webView = (current(main) as? StampListFragment)?.view?.findViewById(R.id.webview)
            webView?.visibility == View.VISIBLE
        }
        assertEquals("https://north-retail.example/stamp_app/", shadowOf(webView).lastLoadedUrl)
        // With the web page shown, the stamp list's RecyclerView stays GONE.
        assertEquals(View.GONE, current(main)!!.requireView().findViewById<View>(R.id.recyclerview).visibility)
    }

    /** The intent a tapped link gives the splash, through UrlSchemeHandlerActivity. */
    private fun link(url: String): Intent {
        // setup takes the handler through create, start and resume, so it has handled the link and
        // started its next activity, whose intent is returned.
        val handler = Robolectric.buildActivity(UrlSchemeHandlerActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()
        return shadowOf(handler).nextStartedActivity
    }

    /**
     * Null while the container is still empty, as during start-up.
     */
    private fun current(main: MainActivity): Fragment? = main.supportFragmentManager.findFragmentById(R.id.layout_main_container)

    private fun openList(main: MainActivity): RecyclerView {
        var list: RecyclerView? = null
        await("the stamp list") {
            list = (current(main) as? StampListFragment)?.view?.findViewById(R.id.recyclerview)
            // Position 0 must have a bound holder, not just a view, so that row can read it
            // straight away.
            list?.findViewHolderForAdapterPosition(0) != null
        }
        return list!!
    }

    private fun row(list: RecyclerView, position: Int): View {
        // scrollToPosition only requests the scroll; the holder exists after the next layout pass,
        // hence the wait.
        list.scrollToPosition(position)
        var row: View? = null
        await("stamp row $position") { row = list.findViewHolderForAdapterPosition(position)?.itemView; row != null }
        return row!!
    }

    /** The view of the detail's page of that class, once shown. */
    private inline fun <reified T : Fragment> page(main: MainActivity): View {
        var page: View? = null
        await(T::class.java.simpleName) {
            val detail = current(main) as? StampDetailFragment
            // isAdded guards childFragmentManager, which throws on a fragment not attached to its
            // host; only the resumed child counts, so another T the pager keeps but is not showing
            // is not taken.
            page = detail?.takeIf { it.isAdded }?.childFragmentManager?.fragments?.filterIsInstance<T>()?.firstOrNull { it.isResumed }?.view
            page != null
        }
        return page!!
    }

    /** waitUntil, or with a paused choreographer the same wait run frame by frame (idle() alone would not end). */
    private fun await(what: String, condition: () -> Boolean) {
        // With the choreographer running, the normal waitUntil is enough.
        if (!ShadowChoreographer.isPaused()) return waitUntil(what, condition = condition)
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            // Each pass advances the looper by exactly one frame delay, so due frame callbacks run
            // without chasing the endless blink, then the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
            if (condition()) return
            // The 20-second deadline is wall-clock time, and the 20 ms sleep gives other threads
            // time between frames.
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** A seed date "@-n date" (a day in Japan time) as the card shows it in the device's time zone. */
    private fun daysAgo(days: Int): String = SimpleDateFormat("M/d", Locale.JAPAN).format(Calendar.getInstance(JST).apply {
        // Midnight of the day n days back in Tokyo time, formatted in the device's default zone;
        // in UTC that midnight is 15:00 on the day before, so the shown date moves back one day.
        add(Calendar.DATE, -days); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time)

    /**
     * Read by daysAgo; set when the test instance is built, before any test runs.
     */
    private val JST = TimeZone.getTimeZone("Asia/Tokyo")

    private fun serverStamp(stampId: Int): JSONObject {
        val rows = JSONObject(StubServer.get("/_control/state")).getJSONObject("members")
            .getJSONObject("1000200030004000").getJSONArray("stamps")
        // first throws NoSuchElementException if the member has no stamp with that id.
        return (0 until rows.length()).map { rows.getJSONObject(it) }.first { it.getInt("stamp_id") == stampId }
    }
}
