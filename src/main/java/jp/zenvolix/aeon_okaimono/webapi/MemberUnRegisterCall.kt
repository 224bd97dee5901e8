/*
 * Unregisters the member: it sets the access token from getAccessToken() on the request, then
 * posts the request's field map to the unregister endpoint.
 */
package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.webapi.request.MemberUnRegisterRequest
import jp.zenvolix.aeon_okaimono.webapi.result.MemberUnRegisterResult

public suspend fun WebAPIClient.memberUnRegisterCall(request: MemberUnRegisterRequest): MemberUnRegisterResult {
    request.access_token = getAccessToken()
    return apiService.memberUnRegister(request.toFieldMap())
}
