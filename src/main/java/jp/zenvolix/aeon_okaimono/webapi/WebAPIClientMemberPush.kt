package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.webapi.request.MemberPushRequest
import jp.zenvolix.aeon_okaimono.webapi.result.MemberPushResult

/**
 * APIコール
 */
internal suspend fun WebAPIClient.memberPush(
    request: MemberPushRequest
): MemberPushResult {
    // アクセストークンの設定
    request.access_token = getAccessToken()

    // APIコール
    return apiService.memberPush(request.toFieldMap())
}
