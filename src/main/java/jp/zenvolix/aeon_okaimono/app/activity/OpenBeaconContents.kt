/*
 * Fetches beacon contents and writes the next navigation target to the preferences editor under
 * urlScheme. On success the result is wrapped in Beacon and its opened time is sent through the
 * activity. The target is then the entry site URL for app-transition contents; otherwise it is a
 * fixed scheme, and the Beacon is also stored on the activity. API codes 4404 and 7014 store a
 * fallback scheme and errorFlg, while other failures return without writing anything.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.content.SharedPreferences.Editor
import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.request.BeaconContentsRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Beacon
import jp.zenvolix.aeon_okaimono.webapi.result.BeaconContentsResult

internal class OpenBeaconContents(
    private val apiClient: WebAPIClient,
    private val request: BeaconContentsRequest,
    private val editor: Editor,
    private val activity: SplashActivity
) {

    suspend operator fun invoke() {
        var result: BeaconContentsResult? = null
        var beaconResult: Beacon? = null
        try {
            result = apiClient.beaconContents(request)
            beaconResult = Beacon(result!!)
        } catch (e: APIException) {
            when (e.code) {
                4404, 7014 -> {
                    editor.putString("urlScheme", "shop-app://coupon.shop-app.example/home/")
                    editor.putBoolean("errorFlg", true)
                    editor.apply()
                }
                // エラー発生時は何もしない
                else -> return
            }
        } catch (e: Exception) {
            // エラー発生時は何もしない
            return
        }

        // A null result gets here only after the 4404/7014 branch falls through, so the success
        // steps are skipped.
        if (result == null) {
            return
        }

        // 開封日時を送信
        activity.sendBeaconContentsOpenedTime(beaconResult!!)

        // コンテンツ種別2はエントリーサイトのURLへ遷移
        if (beaconResult.contentsType == Beacon.ContentsType.APP_TRANSITION) {
            editor.putString("urlScheme", beaconResult.entrySiteUrl)
            editor.apply()
        } else {
            editor.putString(
                "urlScheme",
                "shop-app://coupon.shop-app.example/beacon/"
            )

            activity.beaconContents = beaconResult
            editor.apply()
        }
    }

}
