/*
 * Asks the user to grant a permission in system settings; the message is given as a string
 * resource id. The positive button opens this app's details screen in settings. When the hint flag
 * is set, a negative button also opens a web FAQ page in a viewer app, and the neutral button only
 * cancels. newInstance stores both values in the arguments, which onCreateDialog reads back.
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
class PermissionSettingDialog : BaseDialogFragment(), DialogInterface.OnClickListener {
    override fun onCreateDialog(state: Bundle?): Dialog {
        val args = requireArguments()

        // A missing flag reads as false and gives the form without the hint button, while
        // newInstance defaults the flag to true.
        if (args.getBoolean(ARG_HINT_FLG)) {
            return AlertDialog.Builder(context)
                    .setMessage(args.getInt(ARG_MESSAGE_ID))
                    .setPositiveButton(R.string.button_setting, this)
                    .setNegativeButton(R.string.button_setting_hint, this)
                    .setNeutralButton(R.string.button_cancel, null)
                    .create()
        } else {
            return AlertDialog.Builder(context)
                    .setMessage(args.getInt(ARG_MESSAGE_ID))
                    .setPositiveButton(R.string.button_setting, this)
                    .setNeutralButton(R.string.button_cancel, null)
                    .create()
        }
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        val context = context ?: return
        // Neutral has a null listener and never reaches this method, so only positive and negative
        // need handling.
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                val intent: Intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:${context.packageName}"))
                startActivity(intent)
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                // FAQのレシート参照ページ
                val uri = Uri.parse("https://www.shopping-app.example/otoku/app/faq/#about_receipt")
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }
    }

    companion object {
        const val ARG_MESSAGE_ID = "messageId"
        const val ARG_HINT_FLG = "settingFlg"

        /**
         * Because hintSetting defaults to true, callers that pass only a message get the hint
         * button.
         */
        fun newInstance(@StringRes messageId: Int, hintSetting: Boolean = true): PermissionSettingDialog {
            val arg = Bundle().apply {
                putInt(ARG_MESSAGE_ID, messageId)
                putBoolean(ARG_HINT_FLG, hintSetting)
            }
            return PermissionSettingDialog().apply {
                arguments = arg
            }
        }
    }
}
