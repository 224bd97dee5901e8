/*
 * Reports to the web API that a beacon was opened, sending the beacon's news id with a fixed type
 * of 0 from a SplashActivity coroutine.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.util.Log

import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient
import jp.zenvolix.aeon_okaimono.webapi.error.APIException
import jp.zenvolix.aeon_okaimono.webapi.request.BeaconOpenContentsRequest
import jp.zenvolix.aeon_okaimono.webapi.result.Beacon

/**
 * ビーコン開封API対応
 */
suspend fun SplashActivity.sendBeaconOpenedTime(beacon: Beacon) {
    val request = BeaconOpenContentsRequest()
    request.mem_news_id = beacon.memNewsId
    request.type = 0

    // Only APIException is caught and logged, so the caller carries on normally; any other
    // exception propagates to it.
    try {
        val webAPIClient = WebAPIClient.get(applicationContext)
        webAPIClient.beaconOpenContents(request)
    } catch (e: APIException) {
        Log.d("APIException", e.message.toString())
    }
}
