/*
 * Exercises the member's my page under Robolectric against the stub server: profile pickers, card
 * and mail flags, push switches, choosing a favourite store, mailing the app ID and PIN, a
 * rejected update and unregistering. The main looper is driven by hand, so every helper advances
 * it with idle before it checks anything. Each test sets main and page before calling tap, myPage
 * or saved. A change is confirmed twice: saved polls the member in the server's control state,
 * then waits for the progress dialog to be gone before the views are read.
 */
package jp.zenvolix.aeon_okaimono.mypage

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.activity.SplashActivity
import jp.zenvolix.aeon_okaimono.app.activity.TutorialActivity
import jp.zenvolix.aeon_okaimono.app.activity.UrlSchemeHandlerActivity
import jp.zenvolix.aeon_okaimono.app.dialog.NetworkErrorDialog
import jp.zenvolix.aeon_okaimono.app.fragment.mypage.MyPageFavoriteStoreFragment
import jp.zenvolix.aeon_okaimono.app.fragment.mypage.MyPageFragment
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Store
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launch
import jp.zenvolix.aeon_okaimono.launchAsMember
import jp.zenvolix.aeon_okaimono.launchAsMember2
import jp.zenvolix.aeon_okaimono.runSplash
import jp.zenvolix.aeon_okaimono.util.PrefectureManager
import jp.zenvolix.aeon_okaimono.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** My page (profile edits, push switches, favourite stores, app ID and PIN, unregister). */
@RunWith(RobolectricTestRunner::class)
class MyPageTest {
    /**
     * Set by each test right after launch; the helpers below all read it, so none may run before
     * that.
     */
    private lateinit var main: MainActivity
    /**
     * Reassigned whenever the shown screen changes, because tap looks its views up here.
     */
    private lateinit var page: View
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Advances the main looper's clock by ms and runs what falls due; 400 ms after taps and
     * pickers, 50 ms per poll inside waits.
     */
    private fun idle(ms: Long = 400) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private inline fun <reified T : Fragment> screen(): View {
        // The type is reified, so the instance check works at run time; the wait keeps idling
        // until the container holds a T.
        waitUntil(T::class.java.simpleName) { idle(50); main.supportFragmentManager.findFragmentById(R.id.layout_main_container) is T }
        // The second lookup returns that fragment's view; requireView throws if the view is not
        // created yet.
        return main.supportFragmentManager.findFragmentById(R.id.layout_main_container)!!.requireView()
    }

    /**
     * Waits beyond the fragment appearing until the PIN text is non-empty, which these tests take
     * as the sign the member is shown.
     */
    private fun myPage(): View = screen<MyPageFragment>().also { v -> waitUntil("the member") { idle(50); text(v, R.id.text_pin_code).isNotEmpty() } }
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()
    private fun tap(id: Int) { page.findViewById<View>(id).performClick(); idle() }
    /**
     * optJSONObject gives null rather than throwing when the member is absent, which the
     * unregister test asserts with assertNull.
     */
    private fun member(appId: String = "1000200030004000") = JSONObject(StubServer.get("/_control/state")).getJSONObject("members").optJSONObject(appId)

    /** Waits until the server holds the change, then until the page has shown the answer. */
    private fun saved(what: String, check: (JSONObject) -> Boolean) {
        waitUntil(what) { idle(50); check(member()) }
        // A null lookup also passes if no progress dialog was ever shown, so this wait only holds
        // back while one is present.
        waitUntil("the update of $what to finish") { idle(50); main.supportFragmentManager.findFragmentByTag("dialogProgress") == null }
    }

    private fun dialog(tag: String): View {
        waitUntil(tag) { idle(50); main.supportFragmentManager.findFragmentByTag(tag) != null }
        // The cast throws ClassCastException if the tag belongs to a fragment that is not a
        // DialogFragment.
        return (main.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).requireView()
    }

    private fun pick(tag: String, vararg values: Pair<Int, Int>) {
        val dialog = dialog(tag)
        // Setting NumberPicker.value does not call its value change listener, so only values read
        // when OK is pressed take effect.
        values.forEach { (id, value) -> dialog.findViewById<NumberPicker>(id).value = value }
        dialog.findViewById<View>(R.id.button_ok).performClick()
        // The idle after OK lets the dialog's result reach the page before the caller goes on.
        idle()
    }

    /** Picks a prefecture in SelectPrefectureDialog: its area first (as a swipe would), then the prefecture. */
    private fun pickPrefecture(prefId: Int) {
        val area = dialog("SelectPrefectureDialog").findViewById<NumberPicker>(R.id.picker_area)
        // The !! fails with a NullPointerException for a prefecture id no area contains.
        val areaId = PrefectureManager(app).getAreaByPrefectureId(prefId)!!.id
        val before = area.value
        area.value = areaId
        // Because setting area.value fires no listener, it is invoked by hand with the old and new
        // values, as a swipe would.
        shadowOf(area).onValueChangeListener.onValueChange(area, before, areaId)
        pick("SelectPrefectureDialog", R.id.picker_prefecture to prefId)
    }

    @Test
    fun profileEditsPushSwitchesAndFavoriteStoreAreSavedAndShown() {
        freshApp()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("shop-app://coupon.shop-app.example/setting/")).setClass(app, UrlSchemeHandlerActivity::class.java)
        // The settings link goes through UrlSchemeHandlerActivity, and the intent it starts is
        // handed to launchAsMember, so the test opens on my page without tapping the menu.
        main = launchAsMember(shadowOf(launch<UrlSchemeHandlerActivity>(link)).nextStartedActivity)
        page = myPage()
        // The app ID 1000200030004000 is shown grouped as 1000 200 030 004000.
        assertEquals("1000 200 030 004000", text(page, R.id.text_app_id))
        assertEquals(listOf("女性", "1985年06月", "東京都", "おかいものマート 品川店", "hanako.ya****@example.jp"),
            listOf(R.id.text_gender, R.id.text_birth_month, R.id.text_pref_name, R.id.text_favorite_store1, R.id.text_email).map { text(page, it) })

        tap(R.id.layout_gender)
        // Picker value 1 reaches the server as gender 1 and is shown as 男性 afterwards.
        pick("SelectGenderDialog", R.id.picker_gender to 1)
        saved("gender") { it.getInt("gender") == 1 }
        tap(R.id.layout_birth_month)
        pick("SelectBirthMonthDialog", R.id.picker_year to 1990, R.id.picker_month to 3)
        // Year 1990 and month 3 reach the server as the strings 1990 and zero-padded 03, and are
        // shown as 1990年03月.
        saved("birth month") { it.getString("birth_yyyy") == "1990" && it.getString("birth_mm") == "03" }
        tap(R.id.layout_pref_name)
        pickPrefecture(14)
        saved("home prefecture") { it.getInt("home_pref_id") == 14 }
        tap(R.id.layout_container_waon_card)
        // One tap on the card container turns blue_waon_card_flg to 1; afterwards both card boxes
        // are checked and the none box is not.
        saved("cards") { it.getInt("blue_waon_card_flg") == 1 }
        tap(R.id.text_email)
        page.findViewById<EditText>(R.id.edittext_email).setText("hanako.new@example.jp")
        tap(R.id.button_edit_email_save)
        // The new address is saved in full on the server, while the page shows it masked, as
        // checked below.
        saved("email") { it.getString("email") == "hanako.new@example.jp" }
        tap(R.id.switch_mail_magazine_flg)
        saved("mail magazine") { it.getInt("mail_magazine_flg") == 0 }
        tap(R.id.switch_push_news)
        // Each switch tap flips one flag on the server, here mail_magazine_flg and push_news_flg
        // to 0.
        saved("push") { it.getJSONObject("push").getInt("push_news_flg") == 0 }
        assertEquals(listOf("男性", "1990年03月", "神奈川県", "受け取らない"),
            listOf(R.id.text_gender, R.id.text_birth_month, R.id.text_pref_name, R.id.text_mail_magazine_flg).map { text(page, it) })
        assertEquals(listOf(true, true, false), listOf(R.id.checkbox_aeon_card, R.id.checkbox_waon_card, R.id.checkbox_card_none).map { page.findViewById<CheckBox>(it).isChecked })
        assertEquals("hanako****@example.jp", text(page, R.id.text_email))
        // Only push_news_flg changed; the other three push flags are still 1.
        assertEquals(listOf(1, 1, 1, 0), with(member().getJSONObject("push")) { listOf("push_coupon_flg", "push_flyer_flg", "push_campaign_flg", "push_news_flg").map { getInt(it) } })

        // お気に入り店舗: 沖縄県の那覇店へ変えてマイページに戻る
        tap(R.id.layout_favorite_store1)
        val select = screen<MyPageFavoriteStoreFragment>()
        // The prefecture pulldown opens the same SelectPrefectureDialog, so pickPrefecture serves
        // here as well.
        select.findViewById<View>(R.id.pulldown_prefecture).performClick()
        idle()
        pickPrefecture(47)
        val list = select.findViewById<ListView>(R.id.listview)
        // The ListView wraps its adapter in a HeaderViewListAdapter, so the store rows are read
        // from the wrapped adapter, whose index 0 is the first store.
        val stores = (list.adapter as HeaderViewListAdapter).wrappedAdapter
        // The first store belonging to prefecture 47 shows the list has been reloaded for the new
        // prefecture; the safe cast keeps the wait going while that row is not a Store.
        waitUntil("Okinawa's stores") { idle(50); (stores.getItem(0) as? Store)?.prefId == 47 }
        // ListView positions count header views before the wrapped rows, so position 1 need not
        // match index 1 of the wrapped adapter.
        list.performItemClick(null, 1, list.adapter.getItemId(1))
        select.findViewById<View>(R.id.button_register).performClick()
        page = myPage()
        // The favourite list is saved as a one-element array holding the chosen store's id,
        // together with prefecture 47.
        saved("favourite store") { it.getJSONArray("favorite_stores").toString() == "[10001010]" && it.getInt("favorite_pref_id") == 47 }
        assertEquals("おかいものマート 那覇店", text(page, R.id.text_favorite_store1))
    }

    @Test
    fun appIdAndPinAreMailedAndSavedAsAnImage() {
        freshApp()
        main = launchAsMember()
        main.findViewById<View>(R.id.menu_item_mypage).performClick()
        page = myPage()
        assertEquals("1234", text(page, R.id.text_pin_code))
        // メールアプリがあるときだけメール作成画面へ
        val mailer = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.example"; name = "Compose" } }
        // Registering an activity for a mailto SENDTO intent makes the package manager report a
        // mail app.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailer)
        tap(R.id.button_send_mail)
        // Drains the intents started so far until the first SENDTO; the sequence ends at the first
        // null, and first then throws NoSuchElementException.
        val mail = generateSequence { shadowOf(main).nextStartedActivity }.first { it.action == Intent.ACTION_SENDTO }
        assertEquals("アプリIDとPINコードのお知らせ", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // Only the start of the body is checked: the grouped app ID and the PIN, each on its own
        // line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("アプリID：1000 200 030 004000\nPINコード：1234\n"))

        // Granted before the tap, so the save runs with the media permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        tap(R.id.button_save_screenshot)
        // The toast carries its own view, so its message is read from that view's R.id.text.
        assertEquals("画像を保存しました", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString())
    }

    @Test
    fun aFailedUpdateLeavesTheShownMemberAsItWas() {
        freshApp()
        // This member is the one whose server record is read below under 5200111122223333.
        main = launchAsMember2()
        main.findViewById<View>(R.id.menu_item_mypage).performClick()
        page = myPage()
        assertEquals("男性", text(page, R.id.text_gender))
        // メールアドレスのないままメールマガジンをONにして性別を変えると、サーバーが更新を断る
        tap(R.id.switch_mail_magazine_flg)
        // Switching the magazine on opens the email field, since this member has no address.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.edittext_email).visibility)
        tap(R.id.layout_gender)
        pick("SelectGenderDialog", R.id.picker_gender to 0)
        waitUntil("the error dialog") { idle(50); main.supportFragmentManager.findFragmentByTag("NetworkErrorDialog") is NetworkErrorDialog }
        // The page still shows 男性 after the refused change.
        assertEquals("男性", text(page, R.id.text_gender))
        // The server keeps gender 1 and mail_magazine_flg 0, so neither the gender nor the switch
        // was stored.
        assertEquals(listOf(1, 0), member("5200111122223333").let { listOf(it.getInt("gender"), it.getInt("mail_magazine_flg")) })
    }

    @Test
    fun unregisterClearsTheLoginAndLeadsBackToTheStart() {
        freshApp()
        main = launchAsMember()
        main.findViewById<View>(R.id.menu_item_mypage).performClick()
        page = myPage()
        tap(R.id.button_member_unregister)
        dialog("UnRegisterDialog").findViewById<View>(R.id.button_mypage_member_unRegister).performClick()
        var splash: Intent? = null
        // Each poll drains started intents until one targets SplashActivity, consuming any others
        // on the way; splash is a var set inside the lambda so the result outlives the wait.
        waitUntil("the splash") { idle(50); splash = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == SplashActivity::class.java.name }; splash != null }
        // The splash intent must carry FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue(splash!!.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertNull(member())
        // 端末に保存したログイン（会員とデバイスキー）は消える（Room はメインスレッドでは読めない）
        var stored: List<Any?> = emptyList()
        // Reading on a new thread and joining it avoids Room's main-thread check, and join makes
        // the write to stored visible before the assert.
        Thread { stored = AppDatabase.getDatabase(app).let { listOf(it.memberDao().load(), it.devicePropertyDao().getValue("device_key")) } }.apply { start(); join() }
        assertEquals(listOf(null, null), stored)
        // Running the splash with that intent now leads to TutorialActivity.
        assertEquals(TutorialActivity::class.java.name, runSplash(splash).component!!.className)
    }
}
