/*
 * Walks the sign-up flow screen by screen under Robolectric: the tutorial pager, then
 * ProfileActivity with its birth-month and prefecture dialogs and its e-mail check. It continues
 * through FavoriteStoreActivity with its region-dependent store list, registration against
 * StubServer, and CompleteActivity's mail, screenshot and start buttons. Each screen is launched
 * from the Intent the previous one started, taken from Robolectric's nextStartedActivity, so the
 * order of those reads matters. After registration the server's members map and the local Member
 * row are compared. A second test gives FavoriteStoreActivity a request directly to see how a 1001
 * refusal is shown.
 */
package jp.zenvolix.aeon_okaimono.app.activity.signup

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.app.activity.TutorialActivity
import jp.zenvolix.aeon_okaimono.app.activity.transition.TransitionInputActivity
import jp.zenvolix.aeon_okaimono.app.dialog.ValidationErrorDialog
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launch
import jp.zenvolix.aeon_okaimono.runSplash
import jp.zenvolix.aeon_okaimono.dialog
import jp.zenvolix.aeon_okaimono.waitUntil
import jp.zenvolix.aeon_okaimono.webapi.WebViewUrl
import jp.zenvolix.aeon_okaimono.webapi.request.MemberRegisterRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** チュートリアルから会員登録（プロフィール → よく利用する店舗 → 登録 → 完了）まで */
@RunWith(RobolectricTestRunner::class)
class SignupTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs the DAO call on its own thread and blocks until its result is ready.
     */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()
    /**
     * The members map from a fresh server snapshot, keyed by app id.
     */
    private fun members() = JSONObject(StubServer.get("/_control/state")).getJSONObject("members")

    @Test
    fun tutorialSignupRegistersTheMemberAndShowsItsAppIdAndPin() {
        freshApp()
        // Start-up registers this device before the tutorial is launched from the Intent the
        // splash produced.
        val tutorial = launch<TutorialActivity>(runSplash())
        val pager = tutorial.findViewById<ViewPager>(R.id.viewpager)
        // There are two pages; next moves to index 1, where the transition and signup buttons are
        // used.
        assertEquals(2, pager.adapter!!.count)
        tutorial.findViewById<View>(R.id.button_next).performClick()
        assertEquals(1, pager.currentItem)
        tutorial.findViewById<View>(R.id.button_transition).performClick()
        // Reading nextStartedActivity removes that Intent from Robolectric's queue, so the Intent
        // read for the profile screen is the signup one and not this transition Intent.
        assertEquals(TransitionInputActivity::class.java.name, shadowOf(tutorial).nextStartedActivity.component!!.className)
        tutorial.findViewById<View>(R.id.button_signup).performClick()

        // プロフィール: 女性、1990年4月、北海道、電子マネーカード、メールマガジン
        val profile = launch<ProfileActivity>(shadowOf(tutorial).nextStartedActivity)
        profile.findViewById<View>(R.id.radio_gender_woman).performClick()
        profile.findViewById<View>(R.id.pulldown_birth_month).performClick()
        dialog(profile, "SelectBirthMonthDialog").apply {
            // Year and month are set directly on the pickers before OK, while the prefecture
            // dialog below goes through scrollTo.
            requireView().findViewById<NumberPicker>(R.id.picker_year).value = 1990
            requireView().findViewById<NumberPicker>(R.id.picker_month).value = 4
            requireView().findViewById<View>(R.id.button_ok).performClick()
        }
        assertEquals("1990年4月", profile.findViewById<TextView>(R.id.pulldown_birth_month).text.toString())
        profile.findViewById<View>(R.id.pulldown_prefecture).performClick()
        dialog(profile, "SelectPrefectureDialog").apply {
            // Index 1 of the area picker is expected to give 北海道; scrollTo fires the change
            // notification that a plain value assignment would not.
            scrollTo(requireView().findViewById(R.id.picker_area), 1)
            requireView().findViewById<View>(R.id.button_ok).performClick()
        }
        assertEquals("北海道", profile.findViewById<TextView>(R.id.pulldown_prefecture).text.toString())
        // Tapping this card row is what later reaches the server as blue_waon_card_flg 1.
        profile.findViewById<View>(R.id.layout_container_waon_card).performClick()
        profile.findViewById<View>(R.id.switch_mail_magazine_flg).performClick()
        val email = profile.findViewById<EditText>(R.id.edittext_email)
        email.setText("hanako.new@example")
        profile.findViewById<View>(R.id.button_next).performClick()
        assertEquals(View.VISIBLE, profile.findViewById<View>(R.id.text_email_error).visibility)
        assertEquals(null, shadowOf(profile).nextStartedActivity)
        email.setText("hanako.new@example.jp")
        profile.findViewById<View>(R.id.button_next).performClick()

        // よく利用する店舗: 北海道は地域を選び、2店舗まで
        val favorite = launch<FavoriteStoreActivity>(shadowOf(profile).nextStartedActivity)
        val list = favorite.findViewById<ListView>(R.id.listview)
        // The two-store hint is shown for this prefecture.
        assertEquals(View.VISIBLE, favorite.findViewById<View>(R.id.text_can_select_2stores).visibility)
        // Picks a store from the first region, then switches the subclass picker to 2 so another
        // region's stores are listed, and picks a second one.
        pick(list, "おかいものマート 札幌中央店")
        favorite.findViewById<View>(R.id.pulldown_subclass).performClick()
        dialog(favorite, "SelectSubclassDialog").apply {
            requireView().findViewById<NumberPicker>(R.id.picker_subclass).value = 2
            requireView().findViewById<View>(R.id.button_ok).performClick()
        }
        pick(list, "おかいものマート 江別店")
        favorite.findViewById<View>(R.id.text_terms).performClick()
        // Terms opens TermsActivity, whose WebView must load WebViewUrl.urlTerms(); taking this
        // Intent also clears it from the queue, so the wait below sees only the registration
        // result.
        val terms = launch<TermsActivity>(shadowOf(favorite).nextStartedActivity)
        assertEquals(WebViewUrl.urlTerms(), shadowOf(terms.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)
        favorite.findViewById<View>(R.id.button_register).performClick()
        var next: Intent? = null
        // Registration runs asynchronously, so the test polls until FavoriteStoreActivity starts
        // CompleteActivity.
        waitUntil("CompleteActivity") { next = shadowOf(favorite).nextStartedActivity; next != null }

        // The new member's app id travels in the appId extra and is the key of the server record.
        val appId = next!!.getStringExtra("appId")!!
        val member = members().getJSONObject(appId)
        // The two picked stores reach the server as the two ids in favorite_stores.
        assertEquals("[52001010,52002010]", member.getJSONArray("favorite_stores").toString())
        // The woman radio button is sent as gender 2, and April as the zero-padded 04.
        assertEquals(2, member.getInt("gender"))
        assertEquals("1990", member.getString("birth_yyyy"))
        assertEquals("04", member.getString("birth_mm"))
        assertEquals("hanako.new@example.jp", member.getString("email"))
        assertEquals(1, member.getInt("blue_waon_card_flg"))
        // The local Member row must carry the same app id as the server record.
        assertEquals(appId, io { AppDatabase.getDatabase(app).memberDao().load() }!!.appId)

        // 完了: アプリIDとPINの表示、メール、画像で保存、はじめる
        val complete = launch<CompleteActivity>(next!!)
        val pin = member.getString("pin_code")
        // The screen shows the app id formatted by Member.formatAppId and the PIN the server
        // generated.
        assertEquals(Member.formatAppId(appId), complete.findViewById<TextView>(R.id.text_app_id).text.toString())
        assertEquals(pin, complete.findViewById<TextView>(R.id.text_pin_code).text.toString())
        // Registers a handler for mailto SENDTO intents in the test package manager, so the mail
        // button has an app to resolve to.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail.example"; name = "Mail" } })
        complete.findViewById<View>(R.id.button_send_mail).performClick()
        val mail = shadowOf(complete).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail body holds the formatted app id, a newline, the PIN label and the PIN, in that
        // order.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains(Member.formatAppId(appId) + "\nPINコード：" + pin))
        // Granted before the save button is pressed, so the screenshot is written through the
        // content resolver.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        complete.findViewById<View>(R.id.button_save_screenshot).performClick()
        // The last insert into the content resolver names the image after the app.
        assertEquals(app.getString(R.string.app_name), shadowOf(app.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The toast uses a custom view, so its text is read from R.id.text.
        assertEquals("画像を保存しました", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text).text.toString())
        complete.findViewById<View>(R.id.button_start).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(complete).nextStartedActivity.component!!.className)
    }

    /** 登録が 1001 で断られると内容を ValidationErrorDialog に出し、閉じると店舗選択も閉じる */
    @Test
    fun registerRefusedWith1001ShowsTheValidationErrors() {
        freshApp()
        // Start-up runs only to register the device; the tutorial and profile screens are skipped.
        runSplash()
        // Built by hand because the profile screen would refuse taro@example before any request,
        // as the first test shows; here the address reaches the server, which answers 1001.
        val request = MemberRegisterRequest().apply {
            gender = 1; birthday_yyyy = "1980"; birthday_mm = "01"; home_pref_id = 13; favorite_pref_id = 13
            credit_card_flg = 0; blue_waon_card_flg = 0; mail_magazine_flg = 1; email = "taro@example"
        }
        val favorite = Robolectric.buildActivity(FavoriteStoreActivity::class.java,
            Intent(app, FavoriteStoreActivity::class.java).putExtra(FavoriteStoreActivity.EXTRA_MEMBER_REGISTER_REQUEST, request)).setup().get()
        // Picks 品川店 so the request carries a favorite store.
        pick(favorite.findViewById(R.id.listview), "おかいものマート 品川店")
        favorite.findViewById<View>(R.id.button_register).performClick()

        val alert = dialog(favorite, "ValidationErrorDialog").dialog as AlertDialog
        // The dialog message is the server's validation text for the e-mail field.
        assertEquals("メールアドレスの形式が正しくありません", alert.findViewById<TextView>(android.R.id.message).text.toString())
        // OK closes the dialog and also finishes FavoriteStoreActivity.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the store screen to close") { favorite.isFinishing }
        assertEquals(null, favorite.supportFragmentManager.findFragmentByTag("ValidationErrorDialog"))
        // The server still holds three members, so the refused request added none, and no
        // CompleteActivity was started.
        assertEquals(3, members().length())
        assertEquals(null, shadowOf(favorite).nextStartedActivity)
    }

    /** ホイールを回したときと同じく、値の変更を通知して picker を動かす */
    private fun scrollTo(picker: NumberPicker, value: Int) {
        // Calls NumberPicker's non-public setValueInternal with notify true through Robolectric
        // reflection, because setValue alone does not notify the change listener.
        ReflectionHelpers.callInstanceMethod<Unit>(picker, "setValueInternal",
            ClassParameter.from(Int::class.javaPrimitiveType, value), ClassParameter.from(Boolean::class.javaPrimitiveType, true))
    }

    /** 店舗一覧に name が出るのを待ってタップする */
    private fun pick(list: ListView, name: String) {
        // Stays -1 until a match is found; the position is kept for the click after the wait.
        var position = -1
        waitUntil(name) {
            // The list fills in asynchronously, so each poll rescans the adapter; items that are
            // not Store are skipped.
            position = (0 until list.adapter.count).firstOrNull { (list.adapter.getItem(it) as? jp.zenvolix.aeon_okaimono.db.entity.Store)?.name == name } ?: -1
            position >= 0
        }
        // Clicks by position with a null view, then checks that the list marked that item as
        // checked.
        list.performItemClick(null, position, list.adapter.getItemId(position))
        assertTrue(list.isItemChecked(position))
    }
}
