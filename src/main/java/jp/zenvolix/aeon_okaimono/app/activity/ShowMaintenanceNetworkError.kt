/*
 * Resets the splash image, makes the version label visible and shows the maintenance network error
 * dialog under its class-name tag.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.view.View
import android.widget.TextView

import jp.zenvolix.aeon_okaimono.app.dialog.MaintenanceNetworkErrorDialog

fun showMaintenanceNetworkError(
    activity: SplashActivity,
    version: TextView
) {
    activity.showSplashImage(null, emptyList())
    version.visibility = View.VISIBLE
    MaintenanceNetworkErrorDialog.newInstance()
        .show(activity.supportFragmentManager, "MaintenanceNetworkErrorDialog")
}
