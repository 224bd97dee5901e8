package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.webapi.request.CampaignEntryRequest
import jp.zenvolix.aeon_okaimono.webapi.result.CampaignEntryResult

/**
 * APIコール
 */
internal suspend fun WebAPIClient.campaignEntry(
    request: CampaignEntryRequest
): CampaignEntryResult {
    // アクセストークンの設定
    request.access_token = getAccessToken()

    // APIコール
    return apiService.campaignEntry(request.toFieldMap())
}
