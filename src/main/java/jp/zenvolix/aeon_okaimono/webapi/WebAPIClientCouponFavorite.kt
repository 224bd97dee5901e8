package jp.zenvolix.aeon_okaimono.webapi

import jp.zenvolix.aeon_okaimono.webapi.request.CouponFavoriteRequest
import jp.zenvolix.aeon_okaimono.webapi.result.CouponFavoriteResult

/**
 * APIコール
 */
internal suspend fun WebAPIClient.couponFavorite(
    request: CouponFavoriteRequest
): CouponFavoriteResult {
    // アクセストークンの設定
    request.access_token = getAccessToken()

    // APIコール
    return apiService.couponFavorite(request.toFieldMap())
}
