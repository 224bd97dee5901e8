/*
 * Tests moving an existing membership onto this device through TransitionInputActivity and
 * TransitionCompleteActivity against StubServer. On the successful path, looking the member up by
 * app id and PIN only previews their favorite stores. A second button then performs the transfer,
 * after which the server binds the member to this device's key and marks the old access token as
 * moved. The failing path uses a wrong PIN and checks that the error dialog shows and the server
 * record is left as it was.
 */
package jp.zenvolix.aeon_okaimono.app.activity.transition

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.SEED_DEVICE_KEY
import jp.zenvolix.aeon_okaimono.SEED_SECRET_KEY
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.app.activity.MainActivity
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.launch
import jp.zenvolix.aeon_okaimono.runSplash
import jp.zenvolix.aeon_okaimono.dialog
import jp.zenvolix.aeon_okaimono.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** 機種変更（引き継ぎ）: アプリID・PIN → 確認 → 引き継ぎ → 完了 */
@RunWith(RobolectricTestRunner::class)
class TransitionTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Runs DAO calls on a separate thread and waits for their result.
     */
    private fun <T> io(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()
    private fun state() = JSONObject(StubServer.get("/_control/state"))
    /**
     * App id of the member being transferred; the correct PIN for it is 5678, and the wrong-PIN
     * test uses 0000.
     */
    private val m2 = "5200111122223333"

    @Test
    fun transferBringsTheMembershipToThisPhone() {
        freshApp()
        // Start-up registers this device, giving it the key the transfer later binds the member
        // to.
        runSplash()
        // Token before any transfer, used to show that confirming leaves it alone and transferring
        // retires it.
        val oldToken = state().getJSONObject("members").getJSONObject(m2).getString("access_token")
        val input = Robolectric.buildActivity(TransitionInputActivity::class.java).setup().get()
        input.findViewById<View>(R.id.button_mypage_location).performClick()
        // The location help dialog shows its fixed message and is closed with its positive button
        // before the form is filled.
        val where = dialog(input, "TransferMyPageLocationDialog").dialog as AlertDialog
        assertEquals(app.getString(R.string.dialog_message_transfer_mypage_location), where.findViewById<TextView>(android.R.id.message).text.toString())
        where.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        input.findViewById<EditText>(R.id.edittext_app_id).setText(m2)
        input.findViewById<EditText>(R.id.edittext_pin_code).setText("5678")
        input.findViewById<View>(R.id.button_confirm_member_info).performClick()
        // Confirming fetches the member asynchronously, and the transfer button appears only once
        // the preview has loaded.
        waitUntil("the preview") { input.findViewById<View>(R.id.button_do_transfer).visibility == View.VISIBLE }
        assertEquals("おかいものマート 札幌中央店", input.findViewById<TextView>(R.id.text_store_name1).text.toString())
        assertEquals("おかいものマート 江別店", input.findViewById<TextView>(R.id.text_store_name2).text.toString())
        // 確認だけでは会員は移らない
        assertEquals(oldToken, state().getJSONObject("members").getJSONObject(m2).getString("access_token"))

        input.findViewById<View>(R.id.button_do_transfer).performClick()
        var next: Intent? = null
        waitUntil("TransitionCompleteActivity") { next = shadowOf(input).nextStartedActivity; next != null }
        val server = state()
        val deviceKey = io { AppDatabase.getDatabase(app).devicePropertyDao().getValue("device_key") }
        // After the transfer the server record for m2 carries this device's key, and the old token
        // maps to moved in the tokens table.
        assertEquals(deviceKey, server.getJSONObject("members").getJSONObject(m2).getString("device_key"))
        assertEquals("moved", server.getJSONObject("tokens").getString(oldToken))

        val complete = launch<TransitionCompleteActivity>(next!!)
        // TransitionCompleteActivity loads the profile asynchronously, so the prefecture text is
        // awaited before the fields are compared.
        waitUntil("the member's profile") { complete.findViewById<TextView>(R.id.text_pref_name).text.isNotEmpty() }
        assertEquals("北海道", complete.findViewById<TextView>(R.id.text_pref_name).text.toString())
        assertEquals("男性", complete.findViewById<TextView>(R.id.text_gender).text.toString())
        assertEquals("おかいものマート 札幌中央店", complete.findViewById<TextView>(R.id.text_favorite_store1).text.toString())
        assertEquals("おかいものマート 江別店", complete.findViewById<TextView>(R.id.text_favorite_store2).text.toString())
        complete.findViewById<View>(R.id.button_start).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(complete).nextStartedActivity.component!!.className)
    }

    /** PIN が違うと TransitionErrorDialog が出て、入力に戻る（会員は移らない） */
    @Test
    fun wrongPinShowsTheTransitionError() {
        freshApp()
        // Stores the seed key pair directly instead of running the splash, so the lookup is sent
        // from a device that has keys.
        io { AppDatabase.getDatabase(app).devicePropertyDao().saveDeviceKeyAndSecretKey(SEED_DEVICE_KEY, SEED_SECRET_KEY) }
        val input = Robolectric.buildActivity(TransitionInputActivity::class.java).setup().get()
        input.findViewById<EditText>(R.id.edittext_app_id).setText(m2)
        input.findViewById<EditText>(R.id.edittext_pin_code).setText("0000")
        input.findViewById<View>(R.id.button_confirm_member_info).performClick()

        // A PIN of 0000 instead of 5678 makes the lookup fail and shows TransitionErrorDialog.
        val error = dialog(input, "TransitionErrorDialog").dialog as AlertDialog
        assertEquals(app.getString(R.string.dialog_message_transition_error), error.findViewById<TextView>(android.R.id.message).text.toString())
        // The form stays in its input state: the transfer button is hidden and the confirm button
        // is still shown.
        assertEquals(View.GONE, input.findViewById<View>(R.id.button_do_transfer).visibility)
        assertEquals(View.VISIBLE, input.findViewById<View>(R.id.button_confirm_member_info).visibility)
        // The server's device_key for m2 is still the fixed value and not this device's key.
        assertEquals("7c2e9b4a1d3f5e6a8b0c2d4e6f8a1b30", state().getJSONObject("members").getJSONObject(m2).getString("device_key"))
    }
}
