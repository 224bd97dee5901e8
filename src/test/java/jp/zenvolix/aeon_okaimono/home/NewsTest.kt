/*
 * Drives the member's news screen under Robolectric against the stub server. Each test launches as
 * a member and opens the list from home through openNews, which waits until rows are laid out.
 * tapNews then clicks an item by its id, since a row's view holder exists only after layout.
 * Results are checked in three places: the views, the stub server's control state read back by
 * serverNews, and the local database.
 */
package jp.zenvolix.aeon_okaimono.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.dialog.NetworkErrorDialog
import jp.zenvolix.aeon_okaimono.app.fragment.BeaconContentsFragment
import jp.zenvolix.aeon_okaimono.app.fragment.HomeFragment
import jp.zenvolix.aeon_okaimono.app.fragment.NewsFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.dialog
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launchAsMember
import jp.zenvolix.aeon_okaimono.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The news list, its read marks and its beacon items. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1800dp")
class NewsTest {
    /**
     * A getter, so every use asks Robolectric for the current test's application instead of
     * keeping one from construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test calls freshApp itself rather than inheriting what the
     * previous test left behind.
     */
    @Before
    fun setUp() = freshApp()

    /** The member's news on the server: id -> the item. */
    private fun serverNews(): Map<Long, JSONObject> {
        // Reads the whole control state on each call, so the map shows whatever the app has posted
        // so far; a missing member or news array throws JSONException rather than giving an empty
        // map.
        val news = JSONObject(StubServer.get("/_control/state")).getJSONObject("members")
            .getJSONObject("1000200030004000").getJSONArray("news")
        // If two items shared an id, associateBy would keep only the last one.
        return (0 until news.length()).map { news.getJSONObject(it) }.associateBy { it.getLong("id") }
    }

    private fun openNews(main: MainActivity): NewsFragment {
        main.waitForScreen<HomeFragment>().requireView().byId("button_news").performClick()
        val news = main.waitForScreen<NewsFragment>()
        // The adapter count alone is not enough: tapNews needs bound view holders, which exist
        // only once the RecyclerView has laid out children.
        waitUntil("the news list") { news.adapter.itemCount > 0 && news.requireView().findViewById<RecyclerView>(R.id.recyclerview).childCount > 0 }
        return news
    }

    private fun tapNews(news: NewsFragment, id: Long) {
        // For an unknown id indexOfFirst gives -1, and for an id whose row is not laid out there
        // is no holder; either way the lookup below yields null and the !! fails the test.
        val position = news.adapter.newsList.indexOfFirst { it.id == id }
        news.requireView().findViewById<RecyclerView>(R.id.recyclerview)
            .findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    @Test
    fun newsListShowsEveryNewsNewestFirstAndMarksThemRead() {
        installViewer("https")
        val main = launchAsMember()
        val home = main.waitForScreen<HomeFragment>()
        // The badge must first be seen as visible, so the later wait for GONE shows the list
        // cleared it rather than that it never appeared.
        waitUntil("the unread badge") { home.requireView().byId("badge_news").visibility == View.VISIBLE }
        val news = openNews(main)

        // The filter assumes each row gives three texts with the title first, so indexes 0, 3, 6
        // and so on keep one title per row, in row order.
        val titles = texts(news.requireView().findViewById(R.id.recyclerview)).filterIndexed { i, _ -> i % 3 == 0 }
        assertEquals(listOf("ご来店ありがとうございます", "【重要】システムメンテナンスのお知らせ", "全員もらえる500円クーポン",
            "新しいクーポンが届きました", "チラシを更新しました", "スタンプがたまりました", "夏の来店スタンプ"), titles)
        // No item has been tapped at this point, so opening the list alone is what must bring
        // every read_flg to 1.
        waitUntil("the server to record the news as read") { serverNews().values.all { it.getInt("read_flg") == 1 } }
        waitUntil("the news saved as read") { io { AppDatabase.getDatabase(app).newsDao().countUnread() } == 0 }

        // リンク付きのお知らせはブラウザで開く
        clearStartedActivities()
        // Clearing the started activities just before means nextStarted returns the intent from
        // this tap, not one left over from launch.
        tapNews(news, 5001)
        assertEquals("https://pages.example/page/info/maintenance/", nextStarted().dataString)

        // 戻るとホームのバッジが消えている
        news.requireView().byId("button_back").performClick()
        val back = main.waitForScreen<HomeFragment>()
        // The title must still be listed on home while the NEW text is gone, so the item stayed
        // and only its mark went.
        waitUntil("the badge and NEW marks to go") { back.requireView().byId("badge_news").visibility == View.GONE && texts(back.requireView()).let { "チラシを更新しました" in it && "NEW" !in it } }
    }

    @Test
    fun beaconNewsOpensItsBeaconPageAndEndedContentsShowAnError() {
        val main = launchAsMember()
        var news = openNews(main)
        tapNews(news, 5101)
        val page = main.waitForScreen<BeaconContentsFragment>()
        // webView is null until the page builds it, so the wait reads it through ?. and passes
        // only once data has been loaded with a base URL.
        waitUntil("the beacon page's contents") { page.webView?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        assertTrue(shadowOf(page.webView!!).lastLoadDataWithBaseURL.data.contains("本日限りのコーヒー1杯無料クーポンです。"))
        // opened is optional on the item, so optJSONArray keeps the wait going with null until the
        // app has logged an opening of type 1.
        waitUntil("the opening to be logged") { serverNews()[5101L]!!.optJSONArray("opened")?.getJSONObject(0)?.getInt("type") == 1 }

        // 公開の終わったビーコンコンテンツはエラー
        main.supportFragmentManager.popBackStack()
        // popBackStack is asynchronous, so the list fragment is fetched again, its type inferred
        // from news, instead of reusing the old reference.
        news = main.waitForScreen()
        waitUntil("the news list") { news.requireView().findViewById<RecyclerView>(R.id.recyclerview).childCount > 0 }
        tapNews(news, 5102)
        waitUntil("the error dialog") { main.supportFragmentManager.findFragmentByTag("NetworkErrorDialog") is NetworkErrorDialog }
        // The failed beacon item leaves the news list on screen rather than moving to a beacon
        // page.
        assertTrue(main.screen() is NewsFragment)
        // 戻るキーで閉じても、ダイアログは残らない
        dialog(main, "NetworkErrorDialog").dialog!!.cancel()
        // Cancelling, as the back key does, must also remove the dialog fragment from the manager,
        // which the null tag lookup checks.
        waitUntil("the dialog to go") { main.supportFragmentManager.findFragmentByTag("NetworkErrorDialog") == null }
    }
}
