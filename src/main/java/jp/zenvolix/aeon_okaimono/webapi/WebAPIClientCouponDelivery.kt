package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.webapi.request.CouponDeliveryRequest
import jp.zenvolix.aeon_okaimono.webapi.result.CouponDeliveryResult

/**
 * APIコール
 */
internal suspend fun WebAPIClient.couponDelivery(
    request: CouponDeliveryRequest
): CouponDeliveryResult {
    // アクセストークンの設定
    request.access_token = getAccessToken()

    // APIコール
    return apiService.couponDelivery(request.toFieldMap())
}
