/*
 * Resets the splash image and reveals the version label. It then opens the maintenance dialog,
 * built from the settings' maintenance title, maintenance text and barcode path in that order.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.view.View
import android.widget.TextView

import jp.zenvolix.aeon_okaimono.app.dialog.MaintenanceDialog
import jp.zenvolix.aeon_okaimono.webapi.result.SettingJson

fun showMaintenanceDialog(
    activity: SplashActivity,
    version: TextView,
    settingData: SettingJson
) {
    activity.showSplashImage(null, emptyList())
    version.visibility = View.VISIBLE
    MaintenanceDialog.newInstance(
        settingData.maintenanceTitle,
        settingData.maintenanceText,
        settingData.sp_barcode_path
    )
        .show(activity.supportFragmentManager, "MaintenanceDialog")
}
