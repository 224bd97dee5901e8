/*
 * Handles an API failure on the splash screen. It logs the exception's stack trace at debug level,
 * resets the splash image, reveals the version label and then shows the maintenance error dialog.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.util.Log
import android.view.View
import android.widget.TextView

import jp.zenvolix.aeon_okaimono.app.dialog.MaintenanceErrorDialog
import jp.zenvolix.aeon_okaimono.webapi.error.APIException

fun showApiErrorMaintenance(
    activity: SplashActivity,
    version: TextView,
    e: APIException
) {
    Log.d("APIError", Log.getStackTraceString(e))
    activity.showSplashImage(null, emptyList())
    version.visibility = View.VISIBLE
    MaintenanceErrorDialog.newInstance().show(activity.supportFragmentManager, "MaintenanceErrorDialog")
}
