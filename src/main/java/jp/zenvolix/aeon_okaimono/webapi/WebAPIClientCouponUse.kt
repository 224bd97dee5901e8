package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.webapi.request.CouponUseRequest
import jp.zenvolix.aeon_okaimono.webapi.result.CouponUseResult

/**
 * APIコール
 */
internal suspend fun WebAPIClient.couponUse(
    request: CouponUseRequest
): CouponUseResult {
    // アクセストークンの設定
    request.access_token = getAccessToken()

    // APIコール
    return apiService.couponUse(request.toFieldMap())
}
