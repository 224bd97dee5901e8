/*
 * Resets the splash image, reveals the version label and opens TransitionalMeasuresDialog with
 * values taken from the settings.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.view.View
import android.widget.TextView

import jp.zenvolix.aeon_okaimono.app.dialog.TransitionalMeasuresDialog
import jp.zenvolix.aeon_okaimono.webapi.result.SettingJson

fun showTransitionalMeasuresDialog(
    activity: SplashActivity,
    version: TextView,
    settingData: SettingJson
) {
    activity.showSplashImage(null, emptyList())
    version.visibility = View.VISIBLE
    // The barcode path comes first here, unlike in MaintenanceDialog; keep the order matched to
    // newInstance's parameters.
    TransitionalMeasuresDialog.newInstance(
        settingData.sp_barcode_path,
        settingData.transitionalMeasuresTitle,
        settingData.transitionalMeasuresText
    )
        .show(activity.supportFragmentManager, "TransitionalMeasuresDialog")
}
