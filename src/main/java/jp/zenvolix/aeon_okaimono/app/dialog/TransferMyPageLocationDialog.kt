/*
 * Shows a platform alert with a fixed title, a fixed message and one OK button. The fragment
 * itself is the button's listener, so a click is handled by its own onClick, which closes the
 * dialog.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import jp.zenvolix.aeon_okaimono.R

/**
 * アプリID・PINコードがマイページのどこに表示されているかを案内するダイアログを表示します。
 */
class TransferMyPageLocationDialog : BaseDialogFragment(), DialogInterface.OnClickListener {
    /**
     * The whole dialog is built here as an AlertDialog, so no layout is inflated for it.
     */
    override fun onCreateDialog(state: Bundle?): Dialog {
        return AlertDialog.Builder(context)
                .setTitle(R.string.dialog_title_transfer_mypage_location)
                .setMessage(R.string.dialog_message_transfer_mypage_location)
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
