package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.webapi.request.CouponBreakRequest
import jp.zenvolix.aeon_okaimono.webapi.result.CouponBreakResult

/**
 * APIコール
 */
internal suspend fun WebAPIClient.couponBreak(
    request: CouponBreakRequest
): CouponBreakResult {
    // アクセストークンの設定
    request.access_token = getAccessToken()

    // APIコール
    return apiService.couponBreak(request.toFieldMap())
}
