package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.webapi.request.CouponUseCheckRequest
import jp.zenvolix.aeon_okaimono.webapi.result.CouponUseCheckResult

/**
 * APIコール
 */
internal suspend fun WebAPIClient.couponUseCheck(
    request: CouponUseCheckRequest
): CouponUseCheckResult {
    // アクセストークンの設定
    request.access_token = getAccessToken()

    // APIコール
    return apiService.couponUseCheck(request.toFieldMap())
}
