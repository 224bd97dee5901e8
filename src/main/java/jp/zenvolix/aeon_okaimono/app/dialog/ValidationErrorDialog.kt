/*
 * Lists validation messages in a standard alert with one OK button, then announces the close on
 * the bus. The messages travel as a string list in the arguments and are joined one per line.
 * onDismiss posts OnDismiss however the dialog closes.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.util.BusHolder

class ValidationErrorDialog : BaseDialogFragment(), DialogInterface.OnClickListener {
    companion object {

        internal const val ARG_MESSAGES = "messages"

        fun newInstance(messages: List<String>): ValidationErrorDialog {
            val args = Bundle()
            args.putStringArrayList(ARG_MESSAGES, ArrayList(messages))

            val fragment = ValidationErrorDialog()
            fragment.arguments = args

            return fragment
        }
    }

    class OnDismiss

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments or a missing list give a null message, so the alert shows only its
        // title.
        val message = arguments?.getStringArrayList(ARG_MESSAGES)?.joinToString("\n")

        return AlertDialog
            .Builder(context)
            .setTitle(R.string.dialog_title_validation_error)
            .setMessage(message)
            .setPositiveButton(R.string.button_ok, this)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val bus = BusHolder.get()
        bus.post(OnDismiss())
    }

    /**
     * Nothing is done here: the alert closes itself after the positive button, and onDismiss posts
     * the event.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
