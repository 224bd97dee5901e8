package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.webapi.request.BeaconContentsRequest
import jp.zenvolix.aeon_okaimono.webapi.result.BeaconContentsResult

/**
 * APIコール
 */
internal suspend fun WebAPIClient.beaconContents(
    request: BeaconContentsRequest
): BeaconContentsResult {
    // アクセストークンの設定
    request.access_token = getAccessToken()

    // APIコール
    return apiService.beaconContents(request.toFieldMap())
}
