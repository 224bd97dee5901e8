/*
 * Tests that a shop-app link, tapped as a VIEW intent, ends with MainActivity showing the fragment
 * the link's path names, with the arguments that screen needs. Each link first goes through
 * UrlSchemeHandlerActivity, which must finish and start SplashActivity with ACTION_MAIN. The first
 * test uses that intent for a cold start. The second test keeps one MainActivity and brings it
 * back to the front once per link, then polls its main container until a new fragment of the
 * expected class appears. A lifecycle callback records each created fragment with its arguments,
 * so the arguments of the shown instance can be checked against a predicate per row.
 */
package jp.zenvolix.aeon_okaimono.beacons

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.activity.SplashActivity
import jp.zenvolix.aeon_okaimono.app.activity.UrlSchemeHandlerActivity
import jp.zenvolix.aeon_okaimono.app.fragment.FlyerFragment
import jp.zenvolix.aeon_okaimono.app.fragment.HomeFragment
import jp.zenvolix.aeon_okaimono.app.fragment.NewsFragment
import jp.zenvolix.aeon_okaimono.app.fragment.campaign.CampaignDetailFragment
import jp.zenvolix.aeon_okaimono.app.fragment.campaign.CampaignListFragment
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponFragment
import jp.zenvolix.aeon_okaimono.app.fragment.coupon.CouponGetFragment
import jp.zenvolix.aeon_okaimono.app.fragment.mypage.MyPageFragment
import jp.zenvolix.aeon_okaimono.app.fragment.stamp.StampDetailFragment
import jp.zenvolix.aeon_okaimono.app.fragment.stamp.StampListFragment
import jp.zenvolix.aeon_okaimono.app.fragment.storesearch.StoreSearchDetailFragment
import jp.zenvolix.aeon_okaimono.app.fragment.storesearch.StoreSearchFragment
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launch
import jp.zenvolix.aeon_okaimono.launchAsMember
import jp.zenvolix.aeon_okaimono.waitUntil
import jp.zenvolix.aeon_okaimono.webapi.result.Campaign
import jp.zenvolix.aeon_okaimono.webapi.result.StampStocksResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/** A link opens the app on the screen its path names. */
@RunWith(RobolectricTestRunner::class)
class LinkTest {
    /**
     * A getter, so each access reads the application Robolectric currently holds.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Base of every custom-scheme URL in the table; only the path after it varies.
     */
    private val scheme = "shop-app://coupon.shop-app.example"

    /** Each fragment MainActivity creates, with a copy of the arguments it was given. */
    private val created = mutableListOf<Pair<Fragment, Bundle>>()

    /**
     * Runs before each test, so both tests start from freshApp's state.
     */
    @Before
    fun setUp() = freshApp()

    @Test
    fun linkStartsTheAppOnItsScreen() {
        // Cold start: the Splash intent from the link is what launchAsMember starts the app with.
        val start = openLink("$scheme/couponget/9001/")
        val main = launchAsMember(start)
        val screen = waitForScreen(main, CouponGetFragment::class.java)
        assertEquals(9001, screen.requireArguments().getInt(CouponGetFragment.ARG_SPCOUPON_ID))
    }

    @Test
    fun eachPathLeadsToItsScreen() {
        // The callback is registered after launch, so fragments shown before this point are not
        // recorded; false means only fragments of this manager are seen, not child fragments.
        val main = launchAsMember()
        main.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentCreated(fm: FragmentManager, f: Fragment, savedInstanceState: Bundle?) {
                // A fragment without arguments gets an empty Bundle, so predicates read defaults;
                // for example coupon(0, null) passes because getInt returns 0 for a missing
                // category.
                created += f to Bundle(f.arguments ?: Bundle())
            }
        }, false)
        // Builds a predicate per row: the category must match, and the coupon id only when one is
        // given; coupon(0, 103) needs category 0 and coupon id 103, while "coupon/drink/" only
        // needs category 8.
        val coupon = { category: Int, id: Int? -> { b: Bundle -> b.getInt(CouponFragment.ARG_CATEGORY) == category && (id == null || b.getInt(CouponFragment.ARG_COUPON_ID) == id) } }
        // The stamp argument is a serialized Stamp; if it is missing or of another type, the cast
        // throws and the test fails with an exception rather than a false result.
        val stamp = { id: Int, royal: Boolean -> { b: Bundle -> (b.getSerializable(StampDetailFragment.ARG_STAMP) as StampStocksResult.Stamp).stampId == id && b.getBoolean(StampDetailFragment.ARG_SHOW_ROYAL) == royal } }
        val any = { _: Bundle -> true }
        // Each row is URL, expected fragment class and argument check; the spcoupon paths expect
        // CouponFragment, "setting" expects MyPageFragment, and "flyer" is listed with and without
        // its trailing slash.
        val table: List<Triple<String, Class<out Fragment>, (Bundle) -> Boolean>> = listOf(
            Triple("$scheme/news/", NewsFragment::class.java, any),
            Triple("$scheme/home/", HomeFragment::class.java, any),
            Triple("$scheme/coupon/list/", CouponFragment::class.java, coupon(0, null)),
            Triple("$scheme/coupon/103/", CouponFragment::class.java, coupon(0, 103)),
            Triple("$scheme/spcoupon/list/", CouponFragment::class.java, coupon(0, null)),
            Triple("$scheme/spcoupon/9201/", CouponFragment::class.java, coupon(0, 9201)),
            Triple("$scheme/couponget/9001/", CouponGetFragment::class.java, { b -> b.getInt(CouponGetFragment.ARG_SPCOUPON_ID) == 9001 }),
            Triple("$scheme/coupon/drink/", CouponFragment::class.java, coupon(8, null)),
            Triple("$scheme/coupon/snack/", CouponFragment::class.java, coupon(9, null)),
            Triple("$scheme/coupon/foodother/", CouponFragment::class.java, coupon(10, null)),
            Triple("$scheme/coupon/daily/", CouponFragment::class.java, coupon(6, null)),
            Triple("$scheme/coupon/homefashion/", CouponFragment::class.java, coupon(7, null)),
            Triple("$scheme/coupon/beauty/", CouponFragment::class.java, coupon(4, null)),
            Triple("$scheme/coupon/ecnetsuper/", CouponFragment::class.java, coupon(11, null)),
            Triple("$scheme/coupon/special/", CouponFragment::class.java, coupon(5, null)),
            Triple("$scheme/stamp/list/", StampListFragment::class.java, any),
            Triple("$scheme/stamp/31/", StampDetailFragment::class.java, stamp(31, false)),
            Triple("$scheme/stamp/32/beauty", StampDetailFragment::class.java, stamp(32, false)),
            Triple("$scheme/stamp/32/royal", StampDetailFragment::class.java, stamp(32, true)),
            Triple("$scheme/store/", StoreSearchFragment::class.java, any),
            Triple("$scheme/store/52001010/", StoreSearchDetailFragment::class.java, { b -> b.getInt(StoreSearchDetailFragment.ARG_STORE_AEON_ID) == 52001010 }),
            Triple("$scheme/mypage/", MyPageFragment::class.java, any),
            Triple("$scheme/setting/", MyPageFragment::class.java, any),
            Triple("$scheme/campaign/list/", CampaignListFragment::class.java, any),
            Triple("$scheme/campaign/1001/", CampaignDetailFragment::class.java, { b -> (b.getSerializable(CampaignDetailFragment.ARG_CAMPAIGN) as Campaign).campaignId == 1001 }),
            Triple("$scheme/flyer/", FlyerFragment::class.java, any),
            Triple("$scheme/flyer", FlyerFragment::class.java, any),
            Triple("https://app2.shop-app.example/coupon/", CouponFragment::class.java, coupon(0, null)),
            Triple("https://app2.shop-app.example/campaign/", CampaignListFragment::class.java, any),
            Triple("https://shop-app-dev.example/couponget/9001/", CouponGetFragment::class.java, any),
        )
        // Rows run in order against the same activity, so each link starts from the screen the
        // previous row left.
        for ((url, screen, args) in table) {
            // Taken before the link so the wait needs a new instance; coupon/list then coupon/103
            // are both CouponFragment, and the class check alone would pass at once.
            val before = current(main)
            bringToFront(main, openLink(url))
            val shown = waitForScreen(main, screen, before)
            // The last record for this exact instance is used, found by identity, so an earlier
            // fragment of the same class cannot be checked by mistake.
            assertTrue("$url: arguments", args(created.last { it.first === shown }.second))
        }

        // 対応していないパスは今の画面のまま
        for (url in listOf("$scheme/unknown/")) {
            val before = current(main)
            bringToFront(main, openLink(url))
            // There is no screen to wait for here, so the looper is idled for a fixed 500 ms
            // before comparing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // assertSame demands the very same fragment instance, not just one of the same class.
            assertSame(url, before, current(main))
        }
    }

    // ---- helpers ----

    /** A tapped link: UrlSchemeHandlerActivity keeps it and starts the app as the launcher would. */
    private fun openLink(url: String): Intent {
        // Empties the started-activity queue so the intent read below is the one this handler
        // started.
        shadowOf(app).clearNextStartedActivities()
        val handler = launch<UrlSchemeHandlerActivity>(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName(app, UrlSchemeHandlerActivity::class.java.name))
        // The handler must finish itself after passing the link on.
        assertTrue(handler.isFinishing)
        // Robolectric hands back and removes the next started intent; it must target
        // SplashActivity with ACTION_MAIN, as a launcher start does.
        val start = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, start.component!!.className)
        assertEquals(Intent.ACTION_MAIN, start.action)
        return start
    }

    /**
     * The app is already running: the launcher intent brings its task back to the front, and
     * MainActivity is paused and resumed (as Robolectric's ActivityController does it).
     */
    private fun bringToFront(main: MainActivity, @Suppress("UNUSED_PARAMETER") start: Intent) {
        // performPause and performResume are hidden Activity methods, so they are called by
        // reflection; the resume takes a Boolean and a reason string, here "link".
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, main, "performPause")
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, main, "performResume",
            ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(String::class.java, "link"))
    }

    /**
     * Null when the main container holds no fragment.
     */
    private fun current(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.layout_main_container)

    /**
     * Polls until the container holds an instance of the screen that is not the before instance;
     * with before left null any matching fragment counts.
     */
    private fun <T : Fragment> waitForScreen(main: MainActivity, screen: Class<T>, before: Fragment? = null): T {
        waitUntil("${screen.simpleName} to show") {
            // Each poll moves the main looper 200 ms forward, so posted work and delayed
            // transactions can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            current(main).let { it !== before && screen.isInstance(it) }
        }
        // The cast result can be null if the container changed after the wait; the !! turns that
        // into a failure.
        return screen.cast(current(main))!!
    }
}
