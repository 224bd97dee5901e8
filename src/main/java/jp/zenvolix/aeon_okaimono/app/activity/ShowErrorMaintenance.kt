/*
 * Runs the same sequence as the API-error handler but accepts any Exception: it logs the stack
 * trace, resets the splash image, shows the version label, then opens the maintenance error
 * dialog.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.util.Log
import android.view.View
import android.widget.TextView

import jp.zenvolix.aeon_okaimono.app.dialog.MaintenanceErrorDialog

fun showErrorMaintenance(
    activity: SplashActivity,
    version: TextView,
    e: Exception
) {
    Log.d("APIError", Log.getStackTraceString(e))
    activity.showSplashImage(null, emptyList())
    version.visibility = View.VISIBLE
    MaintenanceErrorDialog.newInstance().show(activity.supportFragmentManager, "MaintenanceErrorDialog")
}
