package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.SEED_DEVICE_KEY
import jp.zenvolix.aeon_okaimono.SEED_SECRET_KEY
import jp.zenvolix.aeon_okaimono.StubServer
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.db.entity.Member
import jp.zenvolix.aeon_okaimono.freshApp
import jp.zenvolix.aeon_okaimono.webapi.error.LoginFromOtherDeviceException
import jp.zenvolix.aeon_okaimono.webapi.request.DeviceRegisterRequest
import jp.zenvolix.aeon_okaimono.webapi.request.MemberPinTransitionRequest
import jp.zenvolix.aeon_okaimono.webapi.request.MemberRegisterRequest
import jp.zenvolix.aeon_okaimono.webapi.request.MemberTokenRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** アプリの WebAPIClient と DAO を、代役の Web API に対して使う */
@RunWith(RobolectricTestRunner::class)
class WebAPIClientTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use calls getDatabase again and gets whatever it returns after freshApp.
     */
    private val db get() = AppDatabase.getDatabase(app)
    /**
     * Reads the server-side record for one app id; getJSONObject throws a JSONException if the id
     * is not among the members.
     */
    private fun member(appId: String) = JSONObject(StubServer.get("/_control/state")).getJSONObject("members").getJSONObject(appId)

    /**
     * Registers with the given secret and returns the new device key; the !! fails if the response
     * carries none.
     */
    private suspend fun registerDevice(client: WebAPIClient, secret: String) =
        client.deviceRegister(DeviceRegisterRequest().apply { secret_key = secret; device_type = "android" }).deviceKey!!

    /** 端末登録、会員登録、期限切れトークンは 401 のあと更新されて同じ呼び出しがやり直される */
    @Test
    fun registersDeviceAndMemberAndRefreshesAnExpiredToken() = runBlocking<Unit>(Dispatchers.IO) {
        freshApp()
        val client = WebAPIClient.get(app)
        // "Ab3" repeated ten times plus "Zz" gives a 32-character secret.
        val secret = "Ab3".repeat(10) + "Zz"
        val deviceKey = registerDevice(client, secret)
        db.devicePropertyDao().saveDeviceKeyAndSecretKey(deviceKey, secret)
        // The response's member is wrapped as a Member entity; the !! fails if registration
        // returned none.
        val registered = Member(client.memberRegister(MemberRegisterRequest().apply {
            gender = 3; birthday_yyyy = "2001"; birthday_mm = "12"; home_pref_id = 47; favorite_pref_id = 47
            favorite_store_id = 10001010; credit_card_flg = 0; blue_waon_card_flg = 0; mail_magazine_flg = 0
            device_key = deviceKey; secretKey = secret
        }).member!!)
        db.memberDao().save(registered)
        // The server has bound the new member to the device key sent in the request.
        assertEquals(deviceKey, member(registered.appId).getString("device_key"))

        StubServer.control("/_control/expire-token", """{"app_id":"${registered.appId}"}""")
        // The call still returns the member after the server expired its token.
        assertEquals(registered.appId, client.memberInfo().member!!.appId)
        val refreshed = db.memberDao().load()!!.accessToken
        assertNotEquals(registered.accessToken, refreshed)
        // The stored token has changed and equals the server's current one, so the refreshed token
        // was saved to the database.
        assertEquals(member(registered.appId).getString("access_token"), refreshed)
    }

    /** 会員が別の端末へ引き継がれると、旧端末の呼び出しは 1401 で、保存したログインが消える */
    @Test
    fun loginMovedToAnotherDeviceClearsTheStoredLogin() = runBlocking<Unit>(Dispatchers.IO) {
        freshApp()
        val client = WebAPIClient.get(app)
        db.devicePropertyDao().saveDeviceKeyAndSecretKey(SEED_DEVICE_KEY, SEED_SECRET_KEY)
        val m1 = Member(client.memberToken(MemberTokenRequest().apply {
            app_id = "1000200030004000"; device_key = SEED_DEVICE_KEY; secretKey = SEED_SECRET_KEY
        }).member!!)
        db.memberDao().save(m1)
        assertEquals("1000200030004000", client.memberInfo().member!!.appId)

        // "Other" repeated six times plus "Xy" gives a second 32-character secret, for the second
        // device.
        val otherSecret = "Other".repeat(6) + "Xy"
        val otherDevice = registerDevice(client, otherSecret)
        // The transition is sent with the new device's key and secret, so the server now binds the
        // member to that device.
        client.memberPinTransition(MemberPinTransitionRequest().apply {
            app_id = m1.appId; pin_code = "1234"; device_key = otherDevice; secretKey = otherSecret; preview_flg = 0
        })
        try {
            client.memberInfo()
            // fail() throws an AssertionError, which the catch below does not take, so the test
            // fails if memberInfo returns normally.
            fail("1401 expected")
        } catch (e: LoginFromOtherDeviceException) {
            assertEquals(1401, e.code)
        }
        // After the exception, the member row, the stored device_key and the client's access token
        // must all be null.
        assertNull(db.memberDao().load())
        assertNull(db.devicePropertyDao().getValue("device_key"))
        assertNull(client.getAccessToken())
    }
}
