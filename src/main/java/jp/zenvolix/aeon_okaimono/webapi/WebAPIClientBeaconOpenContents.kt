package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.webapi.request.BeaconOpenContentsRequest
import jp.zenvolix.aeon_okaimono.webapi.result.BeaconOpenContentsResult

/**
 * APIコール
 */
internal suspend fun WebAPIClient.beaconOpenContents(
    request: BeaconOpenContentsRequest
): BeaconOpenContentsResult {
    // アクセストークンの設定
    request.access_token = getAccessToken()

    // APIコール
    return apiService.beaconOpenContents(request.toFieldMap())
}
