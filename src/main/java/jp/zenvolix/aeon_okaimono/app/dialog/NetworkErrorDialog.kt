/*
 * Shows a plain network error alert with one OK button; any dismissal posts an OnDismiss event
 * through BusHolder.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.util.BusHolder

/**
 * ネットワークエラー時のダイアログを表示します。
 */
class NetworkErrorDialog : BaseDialogFragment(), DialogInterface.OnClickListener {
    override fun onCreateDialog(state: Bundle?): Dialog {
        return AlertDialog.Builder(context)
                .setMessage(R.string.dialog_message_network_error)
                .setPositiveButton(R.string.button_ok, this)
                .create()
    }

    /**
     * Only the positive button uses this listener, so which is not checked.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        BusHolder.get().post(OnDismiss())
    }

    class OnDismiss
}
