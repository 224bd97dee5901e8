/*
 * Shows a permission error alert whose message is a string resource id passed in through
 * newInstance. Its OK button only closes it, and its settings button opens this app's system
 * details screen, where permissions can be changed.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.annotation.StringRes
import jp.zenvolix.aeon_okaimono.R

/**
 * パーミッションエラー時のダイアログを表示します。
 */
class PermissionErrorDialog : BaseDialogFragment(), DialogInterface.OnClickListener {
    override fun onCreateDialog(state: Bundle?): Dialog {
        return AlertDialog.Builder(context)
                .setMessage(requireArguments().getInt(ARG_MESSAGE_ID))
                .setPositiveButton(R.string.button_ok, null)
                .setNeutralButton(R.string.button_setting, this)
                .create()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Returns early once the fragment is detached, because the package name is needed to build
        // the settings URI.
        val context = context ?: return
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${context.packageName}"))
            startActivity(intent)
        }
    }

    companion object {
        const val ARG_MESSAGE_ID = "messageId"

        fun newInstance(@StringRes messageId: Int): PermissionErrorDialog {
            val arg = Bundle().apply {
                putInt(ARG_MESSAGE_ID, messageId)
            }
            return PermissionErrorDialog().apply {
                arguments = arg
            }
        }
    }
}
