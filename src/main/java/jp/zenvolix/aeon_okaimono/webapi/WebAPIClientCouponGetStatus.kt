package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.webapi.request.CouponGetStatusRequest
import jp.zenvolix.aeon_okaimono.webapi.result.CouponGetStatusResult

/**
 * APIコール
 */
internal suspend fun WebAPIClient.couponGetStatus(
    request: CouponGetStatusRequest
): CouponGetStatusResult {
    // アクセストークンの設定
    request.access_token = getAccessToken()

    // APIコール
    return apiService.couponGetStatus(request.toFieldMap())
}
