/*
 * Updates the member: it sets the access token on the request before flattening the request into
 * form fields for the update endpoint.
 */
package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.webapi.request.MemberUpdateRequest
import jp.zenvolix.aeon_okaimono.webapi.result.MemberUpdateResult

public suspend fun WebAPIClient.memberUpdateCall(request: MemberUpdateRequest): MemberUpdateResult {
    request.access_token = getAccessToken()
    return apiService.memberUpdate(request.toFieldMap())
}
