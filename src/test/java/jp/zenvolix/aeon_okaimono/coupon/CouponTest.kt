/*
 * Drives the app's coupon screens in MainActivity under Robolectric against StubServer, and checks
 * both what the screens show and what StubServer has recorded for member M1. Each test calls
 * freshApp(), reaches a screen through openCoupons, openSelect, openLink or launchAsMember, and
 * then polls with await until fragments, rows or dialogs appear, because loading runs off the main
 * thread. The shared field main holds the current MainActivity and must be set by one of those
 * launches before screen(), shown() or dialog() is used. Assertions read the adapters' coupon
 * lists and StubServer's /_control/state JSON through member, holding and history.
 */
package jp.zenvolix.aeon_okaimono.coupon

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import jp.zenvolix.aeon_okaimono.*
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.activity.UrlSchemeHandlerActivity
import jp.zenvolix.aeon_okaimono.app.activity.coupon.CouponDetailActivity
import jp.zenvolix.aeon_okaimono.app.activity.coupon.EcCouponDetailActivity
import jp.zenvolix.aeon_okaimono.app.dialog.coupon.CouponConfirmBreakDialog
import jp.zenvolix.aeon_okaimono.app.dialog.coupon.CouponConfirmUseDialog
import jp.zenvolix.aeon_okaimono.app.dialog.coupon.EcCouponDialog
import jp.zenvolix.aeon_okaimono.app.fragment.HomeFragment
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.*
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCoupon
import jp.zenvolix.aeon_okaimono.viewmodel.CouponViewModel
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.request.OtbCouponCreateRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.util.Date

/**
 * Coupons by category, favourites and detail pages; use at the till (one-time barcode,
 * speciality-shop use -> scan -> break); use history; getting a coupon from a link. Then the rules
 * they rest on. Member M1 holds coupons 101-108, 110, 9201 (speciality shop) and 9202 (3 uses).
 */
@RunWith(RobolectricTestRunner::class)
class CouponTest {
    /**
     * Set by openCoupons, openLink or a direct launchAsMember; screen(), shown() and dialog() read
     * it, so calling them before any launch throws UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Frames are paused and the clock is moved on while waiting: the scan screen's blinking icon
     * repeats for ever, which would keep an unpaused idle() drawing frames without end.
     */
    private fun await(what: String, timeoutMs: Long = 30_000, condition: () -> Boolean) {
        ShadowChoreographer.setPaused(true)
        // The deadline is on the real clock. Each pass moves the main looper on by 25 ms of
        // simulated time, checks the condition, then sleeps 10 ms of real time so background
        // threads can progress; with the default 30 s the loop gives up with an AssertionError
        // that names what.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /**
     * Collects the non-blank strings of visible TextViews, depth first; a view that is not VISIBLE
     * hides its whole subtree, so hidden text never matches a contains() check.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Null while the main container holds no fragment, which shown() treats as not yet there.
     */
    private fun screen(): Fragment? = main.supportFragmentManager.findFragmentById(R.id.layout_main_container)

    private inline fun <reified T : Fragment> shown(): T {
        // Waits for a resumed T, not just an added one, so its view exists and taps on it are
        // handled.
        await(T::class.java.simpleName) { (screen() as? T)?.isResumed == true }
        return screen() as T
    }

    private inline fun <reified T : Fragment> dialog(tag: String): T {
        // A dialog fragment counts as shown once its view has been created; the tag must match the
        // tag it was shown with, or this times out.
        await(tag) { main.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return main.supportFragmentManager.findFragmentByTag(tag) as T
    }

    /**
     * requireView throws if the fragment has no view, and the id must exist in its layout or
     * performClick is called on null.
     */
    private fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    /** The coupon list of a CouponListParentFragment's page once it has rows. */
    private fun page(parent: Fragment, category: Int = 0, favorite: Boolean = false): RecyclerView? =
        parent.childFragmentManager.fragments.filterIsInstance<CouponListFragment>().firstOrNull {
            // A page matches only when both the favourite flag and the category argument agree,
            // and it counts only once it has at least one row, so page(...) != null also serves as
            // a loaded check. Tab index and category differ: tab 7 holds category 11.
            it.requireArguments().getBoolean(CouponListFragment.ARG_IS_FAVORITE) == favorite &&
                it.requireArguments().getInt(CouponListFragment.ARG_CATEGORY) == category
        }?.view?.findViewById<RecyclerView>(R.id.recyclerview)?.takeIf { (it.adapter?.itemCount ?: 0) > 0 }

    /**
     * An empty list never satisfies this wait, so calling it on a screen that should be empty
     * times out.
     */
    private fun list(fragment: Fragment): RecyclerView {
        await("rows of " + fragment.javaClass.simpleName) {
            (fragment.view?.findViewById<RecyclerView>(R.id.recyclerview)?.adapter?.itemCount ?: 0) > 0
        }
        return fragment.requireView().findViewById(R.id.recyclerview)
    }

    /**
     * Any other adapter yields an empty list, and row() then finds no index.
     */
    private fun coupons(rv: RecyclerView): List<Coupon> = when (val a = rv.adapter) {
        is CouponListFragment.CouponListAdapter -> a.coupons
        is CouponSelectFragment.CouponSelectListAdapter -> a.coupons
        is CouponScanFragment.CouponListAdapter -> a.coupons
        else -> emptyList()
    }

    /**
     * The speciality-shop id wins when both are set; when spcouponId is null, couponId must be
     * non-null or the !! throws.
     */
    private fun id(c: Coupon) = c.spcouponId ?: c.couponId!!

    @Suppress("UNCHECKED_CAST")
    private fun <T : RecyclerView.ViewHolder> row(rv: RecyclerView, couponId: Int): T {
        // Scrolls first because RecyclerView binds holders only for laid-out positions; the wait
        // lets the scroll's layout pass run before the holder is read.
        val i = coupons(rv).indexOfFirst { id(it) == couponId }
        rv.scrollToPosition(i)
        await("row of $couponId") { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i) as T
    }

    /** What the stand-in holds for member M1. */
    private fun member(): JSONObject =
        JSONObject(StubServer.get("/_control/state")).getJSONObject("members").getJSONObject(M1)

    /**
     * The -1 defaults keep an entry that lacks one of the two keys from matching. first() throws
     * NoSuchElementException when M1 does not hold the coupon, which the link test uses as its
     * check.
     */
    private fun holding(couponId: Int): JSONObject {
        val all = member().getJSONArray("coupons")
        return (0 until all.length()).map { all.getJSONObject(it) }
            .first { it.optInt("coupon_id", -1) == couponId || it.optInt("spcoupon_id", -1) == couponId }
    }

    /**
     * Newest use first: after a regeneration, entry 0 is the new barcode and carries the previous
     * one as before_otb.
     */
    private fun history() = member().getJSONArray("otb_history")

    private fun openCoupons(intent: Intent? = null): CouponFragment {
        // Taps the coupon button in the bottom navigation, then waits for the all-coupons page to
        // have rows.
        main = launchAsMember(intent)
        main.findViewById<View>(R.id.button_navi_coupon).performClick()
        val fragment = shown<CouponFragment>()
        await("the coupon pages") { page(fragment) != null }
        return fragment
    }

    private fun openSelect(fragment: CouponFragment): Pair<CouponSelectFragment, RecyclerView> {
        // The same button id exists on CouponFragment and CouponSelectFragment; here it opens the
        // selection screen, and on the selection screen it confirms the choice.
        fragment.click(R.id.button_use_coupon)
        val select = shown<CouponSelectFragment>()
        return select to list(select)
    }

    /** Earlier use at the till, made with the app's own cloud-run client before the screens open. */
    private fun seedOtb(vararg couponIds: Int) = runBlocking(Dispatchers.IO) {
        // Runs on Dispatchers.IO and blocks until the call returns, so the use exists before any
        // screen opens. before_otb is null for a first barcode; only a regeneration passes the
        // previous barcode string.
        WebAPIClient.get(app, WebAPIClient.CLOUDRUN_BASE_URL).couponOtbCreate(OtbCouponCreateRequest().apply {
            app_id = M1; device_key = SEED_DEVICE_KEY; secretKey = SEED_SECRET_KEY; before_otb = null
            coupon = arrayListOf(*couponIds.toTypedArray()); spcoupon = arrayListOf()
        })
    }

    /**
     * Back on MainActivity after a detail page. The page is opened with a scene transition, which
     * holds the list's layout until the system brings MainActivity back; Robolectric never does.
     */
    private fun backFromDetail() = (main.window.decorView as ViewGroup).suppressLayout(false)

    /** Coupons used up before the app starts, through the stand-in's API with M1's token. */
    private fun breakBeforeStart(vararg couponIds: Int) {
        val token = member().getString("access_token")
        // Ids above 9000 are sent as spcoupon_id and the rest as coupon_id, e.g. 9201 gives
        // spcoupon_id=9201 and 104 gives coupon_id=104.
        for (id in couponIds) StubServer.get("/api/v2/coupon/break?access_token=$token&" + (if (id > 9000) "spcoupon_id=$id" else "coupon_id=$id"))
    }

    /** Every coupon that the till asks to choose; with all of them used up, use goes to the barcode at once. */
    private val chosenAtTheTill = intArrayOf(101, 102, 103, 104, 106, 107, 110, 9201, 9202)

    private fun openLink(path: String) {
        // The explicit class makes the ACTION_VIEW intent go to UrlSchemeHandlerActivity without
        // intent resolution.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("shop-app://coupon.shop-app.example$path"))
            .setClass(app, UrlSchemeHandlerActivity::class.java)
        val handler = launch<UrlSchemeHandlerActivity>(link)
        // The handler passes the link on by starting another activity; that started intent is
        // relaunched as the logged-in member so main is the MainActivity that received it.
        main = launchAsMember(shadowOf(handler).nextStartedActivity)
    }

    // ----- lists, favourites and detail pages -----

    @Test
    fun couponTabListsCouponsByCategoryAndKeepsFavourites() {
        freshApp()
        val fragment = openCoupons()
        // Back in the app once the coupon cache (10 minutes) has lapsed: the tab and the tab badge
        // both ask for the coupons at once.
        val model = ViewModelProvider(main)[CouponViewModel::class.java]
        // Reflection on the private field: renaming couponsLastLoad in CouponViewModel makes
        // getDeclaredField throw NoSuchFieldException.
        CouponViewModel::class.java.getDeclaredField("couponsLastLoad").apply { isAccessible = true }
            .setLong(model, System.currentTimeMillis() - Duration.ofMinutes(11).toMillis())
        // A full stop and start, as when the app returns from the background, so the resume path
        // sees the lapsed cache.
        launched.pause().stop().start().resume()
        val tabs = fragment.requireView().findViewById<TabLayout>(R.id.tablayout)
        assertEquals(
            listOf("すべて", "飲料", "お菓子", "その他食品", "日用品", "化粧品", "ホームファッション", "ネットスーパー・EC", "専門店"),
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Expired 108 is left out of every page. The reload's loading layer is gone first: its end
        // puts the pager back on the page it was on.
        await("every live coupon on the first page") {
            fragment.requireView().findViewById<View>(R.id.layout_loading).visibility == View.GONE &&
                coupons(page(fragment)!!).map(::id).toSet() == setOf(101, 102, 103, 104, 105, 106, 107, 110, 9201, 9202)
        }
        // Tab 7 is "ネットスーパー・EC", whose page carries category 11 and lists only coupon 107.
        tabs.getTabAt(7)!!.select()
        await("the EC page") { page(fragment, 11) != null }
        assertEquals(listOf(107), coupons(page(fragment, 11)!!).map(::id))

        tabs.getTabAt(0)!!.select()
        row<CouponListFragment.ViewHolder>(page(fragment)!!, 101).buttonFavorite.performClick()
        // Waits for StubServer to record the favourite, not just for the button to change.
        await("coupon/favorite") { holding(101).getInt("favorite_flg") == 1 }

        fragment.click(R.id.button_favorite)
        val favorites = shown<CouponFavoriteFragment>()
        // 103 and 105 are expected beside 101 without being tapped, so they must already be
        // favourites when the test starts.
        await("the favourites") { page(favorites, favorite = true)?.let { coupons(it).map(::id).toSet() }?.containsAll(setOf(101, 103, 105)) == true }
    }

    @Test
    fun couponDetailPagesAndImage() {
        freshApp()
        val fragment = openCoupons()
        val all = page(fragment)!!
        row<CouponListFragment.ViewHolder>(all, 9202).buttonCouponTerms.performClick()
        // nextStartedActivity is the intent the tap started; launching it builds the detail
        // activity that Robolectric does not start by itself.
        val detail = launch<CouponDetailActivity>(shadowOf(main).nextStartedActivity)
        // Coupon 9202 allows 3 uses, shown in the uses field.
        assertEquals("3", detail.findViewById<TextView>(R.id.text_group_num).text.toString())
        detail.findViewById<View>(R.id.button_close).performClick()
        assertTrue(detail.isFinishing)
        backFromDetail()

        row<CouponListFragment.ViewHolder>(all, 107).buttonCouponTerms.performClick()
        val ec = launch<EcCouponDetailActivity>(shadowOf(main).nextStartedActivity)
        assertEquals("NETSUPER2025", ec.findViewById<TextView>(R.id.text_promotion_code).text.toString())
        ec.findViewById<View>(R.id.button_copy).performClick()
        val clipboard = ec.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("NETSUPER2025", clipboard.primaryClip!!.getItemAt(0).text.toString())
        ec.findViewById<View>(R.id.button_to_ec_site).performClick()
        // The button starts a view intent for the EC site address.
        assertEquals(Uri.parse("https://netsuper.example/"), shadowOf(ec).nextStartedActivity.data)
        backFromDetail()

        val image = coupons(all).first { id(it) == 101 }.couponDetail!!.image
        row<CouponListFragment.ViewHolder>(all, 101).image.performClick()
        val imageFragment = shown<CouponImageFragment>()
        // The image screen loads the coupon's detail image address into its WebView unchanged.
        assertEquals(image, shadowOf(imageFragment.requireView().findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    // ----- use at the till -----

    @Test
    fun selectedCouponsMakeOneTimeBarcodeWithCountdownAndRegenerate() {
        freshApp()
        val (select, rv) = openSelect(openCoupons())
        row<CouponSelectFragment.ViewHolder>(rv, 101).checkBox.performClick()
        row<CouponSelectFragment.ViewHolder>(rv, 9202).checkBox.performClick()
        row<CouponSelectFragment.ViewHolder>(rv, 9202).buttonPlus.performClick()
        // Checking 9202 gives a count of 1, and plus raises it to 2; after use StubServer holds 3
        // − 2 = 1 left.
        assertEquals("2", row<CouponSelectFragment.ViewHolder>(rv, 9202).textGroupNum.text.toString())
        select.click(R.id.button_use_coupon)

        val otb = shown<CouponOtbFragment>()
        val view = otb.requireView()
        await("the barcode image") { view.findViewById<View>(R.id.layout_otb).visibility == View.VISIBLE }
        val first = history().getJSONObject(0)
        // The barcode string is shown in groups of four, e.g. a 12-character string becomes three
        // groups joined by spaces.
        assertEquals(first.getString("otb_string").chunked(4).joinToString(" "), view.findViewById<TextView>(R.id.text_barcode_string).text.toString())
        // One image path per chosen coupon: 101 and 9202.
        assertEquals(2, first.getJSONArray("image_path").length())
        assertEquals(1, holding(101).getInt("use_flg"))
        assertEquals(1, holding(9202).getInt("group_num"))
        // Matches a countdown from 04:59 down to 00:00, so the barcode is valid for under five
        // minutes.
        assertTrue(view.findViewById<TextView>(R.id.text_expiration_time).text.matches(Regex("0[0-4]:[0-5]\\d")))

        // Five minutes on. The countdown reads the wall clock, which a test cannot move, so its
        // deadline is moved back instead.
        otb.limit -= Duration.ofMinutes(5).toMillis()
        // One simulated second lets the countdown tick once and notice its deadline has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.layout_text_redisplay).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.layout_otb_related).visibility)
        otb.click(R.id.button_redisplay)
        await("a new barcode") { history().length() == 2 && view.findViewById<View>(R.id.layout_otb).visibility == View.VISIBLE }
        // The regenerated barcode is filed with the first barcode as before_otb.
        assertEquals(first.getString("otb_string"), history().getJSONObject(0).getString("before_otb"))
        assertEquals(history().getJSONObject(0).getString("otb_string").chunked(4).joinToString(" "),
            view.findViewById<TextView>(R.id.text_barcode_string).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.layout_text_expiration_time).visibility)
    }

    @Test
    fun specialityShopCouponIsUsedThenScannedThenBroken() {
        freshApp()
        val (select, rv) = openSelect(openCoupons())
        row<CouponSelectFragment.ViewHolder>(rv, 9201).checkBox.performClick()
        select.click(R.id.button_use_coupon)

        val confirm = dialog<CouponConfirmUseDialog>("CouponConfirmUseDialog")
        // The speciality-shop coupon first shows a confirmation whose text warns about its time
        // limit.
        assertTrue(texts(confirm.requireView()).contains("このクーポンは利用期限があります。レジでバーコードを提示してからご利用ください。"))
        // The tap on use waits until the CouponFragment under the dialog is resumed again.
        await("the coupon screen under the dialog") { (screen() as? CouponFragment)?.isResumed == true }
        confirm.click(R.id.button_use)

        val scan = shown<CouponScanFragment>()
        val rows = list(scan)
        assertEquals(listOf(9201), coupons(rows).map(::id))
        val used = holding(9201)
        assertEquals(1, used.getInt("use_flg"))
        row<CouponScanFragment.ViewHolder>(rows, 9201).buttonBreakCoupon.performClick()
        dialog<CouponConfirmBreakDialog>("CouponConfirmBreakDialog").click(R.id.button_break_coupon)
        await("the used mark") { row<CouponScanFragment.ViewHolder>(rows, 9201).buttonBreakCouponDisabled.visibility == View.VISIBLE }
        // Breaking moves the coupon's expiry earlier. The comparison is on strings, so it holds
        // only for a fixed-width date-time format.
        assertTrue(holding(9201).getString("expired_datetime") < used.getString("expired_datetime"))
    }

    @Test
    fun withNoCouponToChooseTheBarcodeIsMadeAtOnce() {
        freshApp()
        // Every coupon that would need choosing is used up; only 105 (not for the till) is left.
        breakBeforeStart(*chosenAtTheTill)
        // With nothing left to choose, the use button skips the selection screen and goes straight
        // to the barcode.
        openCoupons().click(R.id.button_use_coupon)
        shown<CouponOtbFragment>()
        // The barcode is made with no coupon attached.
        assertEquals(0, history().getJSONObject(0).getJSONArray("image_path").length())
    }

    @Test
    fun withNoStoredMemberUseAndHistoryCloseTheirSpinner() {
        freshApp()
        breakBeforeStart(*chosenAtTheTill)
        val fragment = openCoupons()
        // The member row is removed after the screen has loaded, so only the taps that follow meet
        // an empty member table.
        runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app).memberDao().deleteAll() }
        for (button in listOf(R.id.button_use_coupon, R.id.button_use_history)) {
            fragment.click(button)
            // No state change signals that the tap was handled, so the loop idles for 1.5 s of
            // real time instead.
            val settled = System.currentTimeMillis() + 1_500
            await("the tap to be handled") { System.currentTimeMillis() > settled }
            assertEquals(null, main.supportFragmentManager.findFragmentByTag("dialogProgress"))
        }
        // Neither tap created a barcode at StubServer, and the app stayed on the coupon screen.
        assertEquals(0, history().length())
        assertTrue(screen() is CouponFragment)
    }

    // ----- use history -----

    @Test
    fun useHistoryListsEachUseWithItsCoupons() {
        freshApp()
        seedOtb(101, 103)
        openCoupons().click(R.id.button_use_history)
        val historyList = shown<CouponUseHistoryListFragment>()
        val rv = list(historyList)
        // One seeded use gives one history row; its detail lists the two coupons 101 and 103.
        assertEquals(1, rv.adapter!!.itemCount)
        await("the history row") { rv.findViewHolderForAdapterPosition(0) != null }
        (rv.findViewHolderForAdapterPosition(0) as CouponUseHistoryListFragment.ViewHolder).layoutUseDate.performClick()
        val used = shown<CouponUseHistoryFragment>()
        assertEquals(2, list(used).adapter!!.itemCount)
        assertTrue(used.requireView().findViewById<TextView>(R.id.text_use_coupon_date).text.isNotBlank())
    }

    // ----- getting a coupon from a link -----

    @Test
    fun linkGetsCouponAndShowsItInTheList() {
        freshApp()
        openLink("/couponget/9001/")
        val get = shown<CouponGetFragment>()
        await("the get button") { get.requireView().findViewById<View>(R.id.button_get_coupon).visibility == View.VISIBLE }
        get.click(R.id.button_get_coupon)

        val fragment = shown<CouponFragment>()
        await("the coupon pages") { page(fragment) != null }
        // Throws unless StubServer now holds 9001 for M1.
        holding(9001)
        val all = page(fragment)!!
        val index = coupons(all).indexOfFirst { id(it) == 9001 }
        // The returned coupon list is scrolled so the new coupon is the first visible row.
        await("the list at the new coupon") { (all.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == index }
    }

    // ----- rules -----

    @Test
    fun couponsWithoutConfirmedKeyCountAsNewUntilTheListIsSeen() {
        freshApp()
        val dao = AppDatabase.getDatabase(app).confirmedCouponDao()
        runBlocking(Dispatchers.IO) {
            // Keys have the form "coupon<id>-<number>"; 999 is not held by M1.
            for (key in listOf("coupon101-1001", "coupon102-1002", "coupon999-1")) dao.insert(ConfirmedCoupon(key, Date()))
        }
        main = launchAsMember()
        val badge = main.findViewById<TextView>(R.id.badge_coupons)
        // 11 held (expired 108 included), 2 of them already seen.
        await("the coupon badge") { badge.visibility == View.VISIBLE && badge.text.toString() == "9" }

        main.findViewById<View>(R.id.button_navi_coupon).performClick()
        await("the badge cleared") { badge.visibility == View.GONE }
        // Builds the key of every held coupon: 101 gets 1001, 108 gets 1008, 110 gets 1009, then
        // the two speciality-shop keys.
        val keys = listOf(101, 102, 103, 104, 105, 106, 107, 108, 110).mapIndexed { i, c -> "coupon$c-${1001 + i}" } +
            listOf("spcoupon9201-1010", "spcoupon9202-1011")
        val confirmed = runBlocking(Dispatchers.IO) { dao.loadByCouponIds(keys + "coupon999-1").map { it.couponId } }
        // Opening the list stores a key for each held coupon and drops coupon999-1, which matches
        // no held coupon.
        assertEquals(keys.toSet(), confirmed.toSet())
    }

    @Test
    fun ecAndSpecialityCouponsAreChosenAloneAndEcShowsItsCode() {
        freshApp()
        val (select, rv) = openSelect(openCoupons())
        // 105 is not for the till and 108 has expired; EC 107 is chosen like the others.
        assertEquals(setOf(101, 102, 103, 104, 106, 107, 110, 9201, 9202), coupons(rv).map(::id).toSet())
        row<CouponSelectFragment.ViewHolder>(rv, 101).checkBox.performClick()
        row<CouponSelectFragment.ViewHolder>(rv, 107).checkBox.performClick()
        // Choosing EC coupon 107 unchecks 101, disables its box and shows the limitation text.
        val other = row<CouponSelectFragment.ViewHolder>(rv, 101)
        assertEquals(View.VISIBLE, other.textLimitaion.visibility)
        assertFalse(other.checkBox.isChecked || other.checkBox.isEnabled)

        select.click(R.id.button_use_coupon)
        val ec = dialog<EcCouponDialog>("EcCouponDialog")
        assertEquals("NETSUPER2025", ec.requireView().findViewById<TextView>(R.id.text_promotion_code).text.toString())
        // Confirming an EC coupon shows its promotion code in a dialog and creates no barcode.
        assertEquals(0, history().length())
    }

    @Test
    fun usedTodayStaysChosenAndCouponNotYetValidStopsTheBarcode() {
        freshApp()
        seedOtb(101)
        main = launchAsMember()
        main.findViewById<View>(R.id.button_navi_coupon).performClick()
        val fragment = shown<CouponFragment>()
        await("the coupon pages") { page(fragment) != null }
        val (select, rv) = openSelect(fragment)
        val usedToday = row<CouponSelectFragment.ViewHolder>(rv, 101)
        // A coupon already used today is shown as in use and starts out checked.
        assertEquals(View.VISIBLE, usedToday.textCouponUsing.visibility)
        assertTrue(usedToday.checkBox.isChecked)

        row<CouponSelectFragment.ViewHolder>(rv, 110).checkBox.performClick()
        select.click(R.id.button_use_coupon)
        await("the expiry message") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("クーポンの有効期限が切れているものがあります。",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // The expiry message stops the barcode: only the seeded use is in the history.
        assertEquals(1, history().length())
    }

    @Test
    fun linkToExpiredCouponShowsExpiryAndGoesHome() {
        freshApp()
        openLink("/couponget/9003/")
        shown<CouponGetFragment>()
        await("the expiry message") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val expired = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("クーポンの有効期限が切れています。", shadowOf(expired).message.toString())
        // The positive button leads back to HomeFragment.
        expired.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shown<HomeFragment>()
    }

    @Test
    fun linkToCouponAlreadyHeldShowsGot() {
        freshApp()
        openLink("/couponget/9201/")
        val get = shown<CouponGetFragment>()
        // 9201 is already held, so the got button replaces the get button.
        await("the got button") { get.requireView().findViewById<View>(R.id.button_got_coupon).visibility == View.VISIBLE }
        assertEquals(View.GONE, get.requireView().findViewById<View>(R.id.button_get_coupon).visibility)
    }

    private companion object {
        /**
         * The key of the member in StubServer's state JSON, and the app_id used when seeding uses.
         */
        const val M1 = "1000200030004000"
    }
}
