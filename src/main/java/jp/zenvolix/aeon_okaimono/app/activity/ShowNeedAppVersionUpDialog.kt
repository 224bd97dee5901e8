/*
 * Resets the splash image, shows the version label and opens NeedAppVersionUpDialog, which is
 * constructed directly rather than through newInstance.
 */
package jp.zenvolix.aeon_okaimono.app.activity

import android.view.View
import android.widget.TextView

import jp.zenvolix.aeon_okaimono.app.dialog.NeedAppVersionUpDialog

fun showNeedAppVersionUpDialog(activity: SplashActivity, version: TextView) {
    activity.showSplashImage(null, emptyList())
    version.visibility = View.VISIBLE
    NeedAppVersionUpDialog().show(activity.supportFragmentManager, "NeedAppVersionUpDialog")
}
