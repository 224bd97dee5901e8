/*
 * Unregisters the member on the server, then deletes the local member rows and the stored device
 * and secret keys, and clears the client's access token. Because the server call runs first, a
 * failure there leaves all local data in place.
 */
package jp.zenvolix.aeon_okaimono.app.fragment.mypage

import android.content.Context
import jp.zenvolix.aeon_okaimono.db.AppDatabase
import jp.zenvolix.aeon_okaimono.webapi.APIConstants
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.LoginFromOtherDeviceException
import jp.zenvolix.aeon_okaimono.webapi.request.MemberUnRegisterRequest

internal suspend fun unregisterMember(context: Context) {
    val apiClient = WebAPIClient.get(context)
    val request = MemberUnRegisterRequest()
    apiClient.memberUnRegister(request)
    val db = AppDatabase.getDatabase(context)
    val memberDao = db.memberDao()
    val devicePropertyDao = db.devicePropertyDao()
    memberDao.deleteAll()
    devicePropertyDao.deleteDeviceKeyAndSecretKey()
    apiClient.setAccessToken(null)
    // Always ends by throwing once the local member data and keys are cleared
    throw LoginFromOtherDeviceException(APIConstants.ErrorCode.LOGIN_OTHER_DEVICE, "")
}
