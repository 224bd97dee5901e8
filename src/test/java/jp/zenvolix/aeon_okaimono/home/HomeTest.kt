/*
 * Robolectric tests of a member's home screen: banners built from Braze content cards, the news
 * strip and its close buttons, the SNS footer that follows the member's corporation, and the tab
 * badges counted against confirmed rows in Room. banner builds image cards whose extras carry an
 * optional Banner_id and a Priority, shownBanners reads the ids the adapter shows, and badge
 * returns a badge's text or null when it is hidden. Each test starts from freshApp, and most then
 * launch as a seeded member. Leaving home and coming back with backToHome makes home rebuild its
 * content.
 */
package jp.zenvolix.aeon_okaimono.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.braze.Braze
import com.braze.models.cards.BannerImageCard
import com.braze.models.cards.Card
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.action.MemberInfoChangedAction
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.fragment.FlyerFragment
import jp.zenvolix.aeon_okaimono.app.fragment.HomeFragment
import jp.zenvolix.aeon_okaimono.app.fragment.NewsFragment
import jp.zenvolix.aeon_okaimono.app.fragment.sns.SnsFragment
import jp.zenvolix.aeon_okaimono.app.fragment.stamp.StampListFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCampaign
import jp.zenvolix.aeon_okaimono.db.entity.ConfirmedCoupon
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launchAsMember
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Date

/** The home screen of a member (banners, news strip and badge, buttons, footer, tab badges). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class HomeTest {
    /**
     * A getter, so the application is looked up on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = freshApp()

    /**
     * listOfNotNull drops Banner_id when bannerId is null. For example, banner("b", url, "B", "1")
     * carries {Banner_id=B, Priority=1} and a created value of 1000.
     */
    private fun banner(id: String, url: String, bannerId: String?, priority: String, created: Long = 1000) =
        BannerImageCard(id, StubServer.url + "/images/$id.png", url,
            listOfNotNull(bannerId?.let { "Banner_id" to it }, "Priority" to priority).toMap(), created)

    /**
     * The ids are in the order the adapter shows them.
     */
    private fun shownBanners(home: HomeFragment) = home.adapter.topImages.map { it.id }

    /**
     * The row must already be laid out, or the `!!` fails.
     */
    private fun tapBanner(home: HomeFragment, position: Int) =
        home.requireView().findViewById<RecyclerView>(R.id.recyclerview)
            .findViewHolderForAdapterPosition(position)!!.itemView.performClick()

    /**
     * The badge is looked up by name anywhere in the window. Null marks a hidden badge, so it is
     * not confused with an empty one.
     */
    private fun badge(main: MainActivity, name: String): String? =
        main.window.decorView.byId(name).let { if (it.visibility == View.VISIBLE) (it as android.widget.TextView).text.toString() else null }

    /**
     * The reified type comes from the return type, so this waits for HomeFragment.
     */
    private fun backToHome(main: MainActivity): HomeFragment {
        main.supportFragmentManager.popBackStack()
        return main.waitForScreen()
    }

    @Test
    fun homeShowsBannersNewsBadgeFooterAndTabBadges() {
        installViewer("https")
        // The priorities are 2, 1 and 3, so the expected display order is flyer, sale, news,
        // lowest priority first.
        Braze.getInstance(app).addContentCardsForTest(listOf(
            banner("sale", "https://ext.example/sale/", "A", "2"),
            banner("flyer", "shop-app://coupon.shop-app.example/flyer/", "B", "1"),
            banner("news", "https://ext.example/news/", "C", "3")))
        val main = launchAsMember()
        var home = main.waitForScreen<HomeFragment>()
        // Waits for three banner rows plus one more row, and for the footer and news texts to
        // appear.
        waitUntil("banners and news") { home.adapter.itemCount == 4 && texts(home.requireView()).contains("オンラインストア") && texts(home.requireView()).contains("チラシを更新しました") }
        waitUntil("tab badges") { badge(main, "badge_coupons") != null && badge(main, "badge_campaign") != null && badge(main, "badge_flyer") != null }

        assertEquals(listOf("flyer", "sale", "news"), shownBanners(home))
        // Any date shown with a weekday in parentheses is replaced by "<date>" below, so the
        // assertion does not depend on the current day.
        val date = Regex("""\d{4}/\d\d/\d\d\(.\)""")
        assertEquals(listOf("メニュー", "ホーム", "スタンプ", "お知らせ", "4",
            "重要なお知らせ", "<date>", "【重要】システムメンテナンスのお知らせ", "閉じる",
            "NEW", "全員もらえる500円クーポン", "3,000円以上お買上げで応募できます。", "閉じる",
            "チラシを更新しました", "お気に入り店舗の今週のチラシをご覧いただけます。",
            "ネットスーパー", "オンラインストア", "Instagram", "X", "Facebook"),
            texts(home.requireView()).map { if (it.matches(date)) "<date>" else it })
        // Badges are listed as flyer, campaign, coupons. They are counted with no confirmed rows
        // seeded, unlike the last test.
        assertEquals(listOf("1", "8", "11"), listOf(badge(main, "badge_flyer"), badge(main, "badge_campaign"), badge(main, "badge_coupons")))

        // バナー: アプリ内リンクはその画面へ、外部URLはブラウザへ
        tapBanner(home, 0)
        // Banner 0 holds the app link to the flyer page, so it opens FlyerFragment inside the app.
        main.waitForScreen<FlyerFragment>()
        home = backToHome(main)
        // Home rebuilds its list on return, so this waits for the banners before tapping one.
        waitUntil("banners again") { home.adapter.itemCount == 4 }
        clearStartedActivities()
        tapBanner(home, 1)
        // Banner 1 holds an external https URL, which goes to the installed viewer.
        assertEquals("https://ext.example/sale/", nextStarted().dataString)

        // ボタン: メニュー、スタンプ、お知らせ
        home.requireView().byId("button_menu").performClick()
        waitUntil("the drawer to open") { main.drawerOpen() }
        home.requireView().byId("button_stamp").performClick()
        main.waitForScreen<StampListFragment>()
        home = backToHome(main)
        // Waits until the important-news row is visible again before it is tapped.
        waitUntil("news again") { home.requireView().byId("layout_important_news").visibility == View.VISIBLE }
        home.requireView().byId("layout_important_news").performClick()
        main.waitForScreen<NewsFragment>()
        home = backToHome(main)
        // The news button opens the same NewsFragment.
        home.requireView().byId("button_news").performClick()
        main.waitForScreen<NewsFragment>()
    }

    /**
     * The first refresh brings A (priority 5) and B (priority 1), and they are shown as b then
     * a-new. The later cards are a-old (an older A with priority 0), c (priority 3), one with no
     * Banner_id, one with a non-numeric priority and a plain Card. Only b (1), c (3) and a-new (5)
     * remain, because a-new is newer than a-old for the same Banner_id.
     */
    @Test
    fun bannersShowWhatTheRefreshBringsThenTheNewestCardOfEachBannerIdByPriority() {
        Braze.getInstance(app).addContentCardsForTest(listOf(
            banner("a-new", "https://ext.example/a2", "A", "5", created = 2000),
            banner("b", "https://ext.example/b", "B", "1")))
        val main = launchAsMember()
        var home = main.waitForScreen<HomeFragment>()
        // 3 枚に満たなくても、更新が届けばその分を出す
        waitUntil("two banners", 10_000) { shownBanners(home).isNotEmpty() }
        assertEquals(listOf("b", "a-new"), shownBanners(home))
        // Once banners show, the loading layout is hidden and the list is visible.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf("layout_loading", "recyclerview").map { home.requireView().byId(it).visibility })

        // カードが増えると、ホームに戻ったときに出し直す
        Braze.getInstance(app).addContentCardsForTest(listOf(
            banner("a-old", "https://ext.example/a1", "A", "0", created = 1000),
            banner("c", "https://ext.example/c", "C", "3"),
            banner("no-id", "https://ext.example/x", null, "2"),
            banner("bad-priority", "https://ext.example/y", "D", "high"),
            Card("plain", mapOf("Banner_id" to "E", "Priority" to "0"))))
        // Leaving home and returning makes it read the new cards.
        home.requireView().byId("button_stamp").performClick()
        main.waitForScreen<StampListFragment>()
        home = backToHome(main)
        waitUntil("banners", 10_000) { shownBanners(home).size == 3 }
        assertEquals(listOf("b", "c", "a-new"), shownBanners(home))
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf("layout_loading", "recyclerview").map { home.requireView().byId(it).visibility })
    }

    @Test
    fun closedHomeNewsStaysClosedAndOnlyClosableNewsHasACloseButton() {
        val main = launchAsMember()
        var home = main.waitForScreen<HomeFragment>()
        waitUntil("news") { texts(home.requireView()).contains("チラシを更新しました") }
        val container = home.requireView().byId("layout_news_container") as android.view.ViewGroup
        val rows = (0 until container.childCount).map { container.getChildAt(it) }.filter { it.id != R.id.layout_important_news }
        // Only the first ordinary news row offers a close button.
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.byId("button_news_close").visibility })

        home.requireView().byId("button_important_news_close").performClick()
        rows[0].byId("button_news_close").performClick()
        // After both closes, only the second ordinary row's title and body remain visible.
        assertEquals(listOf("チラシを更新しました", "お気に入り店舗の今週のチラシをご覧いただけます。"), texts(container))
        val dao = AppDatabase.getDatabase(app).newsDao()
        // The DAO queries, run off the main thread as Room needs, show that the closes were saved:
        // no important news remains and only news 5003 is left.
        waitUntil("closed news saved") { io { dao.loadHomeImportantNews(22, 1) == null && dao.loadHomeNews(21, 1).map { it.id } == listOf(5003L) } }

        // 別の画面から戻っても閉じたまま
        home.requireView().byId("button_stamp").performClick()
        main.waitForScreen<StampListFragment>()
        home = backToHome(main)
        // After coming back to home, the closed items must still be absent.
        waitUntil("news again") { texts(home.requireView()).contains("チラシを更新しました") }
        val shown = texts(home.requireView())
        assertFalse(shown.contains("【重要】システムメンテナンスのお知らせ") || shown.contains("全員もらえる500円クーポン"))
    }

    @Test
    fun snsButtonsAndTheStampButtonFollowTheMembersCorporation() {
        // M3 は企業コード 1000: SNS は Instagram のみ、スタンプボタンなし
        val main = launchAsDevice(M3_KEYS)
        val home = main.waitForScreen<HomeFragment>()
        // Waits for the footer flag before adding cards, so the banners arrive from a later
        // refresh.
        waitUntil("footer") { home.adapter.snsInstagramVisible }
        Braze.getInstance(app).addContentCardsForTest((1..3).map { banner("c$it", "https://ext.example/$it", "B$it", "$it") })
        waitUntil("banners and footer") { texts(home.requireView()).contains("オンラインストア") }
        val shown = texts(home.requireView())
        assertTrue(shown.contains("Instagram"))
        // contains compares whole strings, so "X" matches only a text that is exactly X.
        assertFalse(shown.contains("X") || shown.contains("Facebook") || shown.contains("スタンプ"))
        val drawerSns = main.findViewById<View>(R.id.menu_item_sns)
        waitUntil("SNS in the drawer") { drawerSns.visibility == View.VISIBLE }

        home.requireView().byId("button_instagram").performClick()
        val sns = main.waitForScreen<SnsFragment>()
        waitUntil("SNS tabs") { texts(sns.requireView()).contains("Instagram") }
        assertEquals(listOf("Instagram"), texts(sns.requireView().byId("tablayout")))

        // 企業の SNS URL がなくなると、メニューの SNS も消える
        val snsUrlDao = AppDatabase.getDatabase(app).snsUrlDao()
        // Clears all four SNS URLs of corporation 1000, off the main thread for Room.
        io { (1..4).forEach { snsUrlDao.save(it, "1000", null) } }
        // Posting the event makes the screens reload member information, and the drawer then hides
        // its SNS item.
        BusHolder.get().post(MemberInfoChangedAction())
        waitUntil("SNS gone from the drawer") { drawerSns.visibility == View.GONE }
    }

    @Test
    fun tabBadgesCountOnlyCampaignsAndCouponsNotConfirmedBefore() {
        val db = AppDatabase.getDatabase(app)
        // These rows are saved before launch, so the badge counts see them.
        io {
            db.confirmedCampaignDao().insert(ConfirmedCampaign(101, 1, 1))   // 応募可能のまま: 新着でない
            db.confirmedCampaignDao().insert(ConfirmedCampaign(102, 0, 0))   // 応募不可 → 応募可能: 新着
            db.confirmedCampaignDao().insert(ConfirmedCampaign(107, 0, 0))   // 応募不可のまま: 新着でない
            db.confirmedCouponDao().insert(ConfirmedCoupon("coupon101-1001", Date()))
        }
        val main = launchAsMember()
        waitUntil("tab badges") { badge(main, "badge_coupons") != null && badge(main, "badge_campaign") != null }
        // Compared with the first test's 8 and 11, campaigns 101 and 107 drop out, leaving 8 − 2 =
        // 6, and the one confirmed coupon leaves 11 − 1 = 10.
        assertEquals(listOf("6", "10"), listOf(badge(main, "badge_campaign"), badge(main, "badge_coupons")))
    }
}
