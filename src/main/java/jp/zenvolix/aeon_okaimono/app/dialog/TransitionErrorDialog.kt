/*
 * Shows a platform alert with a fixed message and one OK button. The fragment is passed as the
 * button's listener, so its onClick closes the dialog.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import jp.zenvolix.aeon_okaimono.R

/**
 * 機種変更（引き継ぎ）でアプリID・PINコードが確認できなかった場合のダイアログを表示します。
 */
class TransitionErrorDialog : BaseDialogFragment(), DialogInterface.OnClickListener {
    /**
     * No title is set, so the alert shows only the message and the button.
     */
    override fun onCreateDialog(state: Bundle?): Dialog {
        return AlertDialog.Builder(context)
                .setMessage(R.string.dialog_message_transition_error)
                .setPositiveButton(R.string.button_ok, this)
                .create()
    }

    /**
     * OK is the only button, so any click just closes the dialog.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dismiss()
    }
}
