/*
 * A suspendable callable that delegates to SplashActivity.updateDevice with the held WebAPIClient
 * and returns its result.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import jp.zenvolix.aeon_okaimono.webapi.WebAPIClient

internal class UpdateDeviceTask(
    private val activity: SplashActivity,
    private val apiClient: WebAPIClient
) {

    suspend operator fun invoke() = activity.updateDevice(apiClient)

}
