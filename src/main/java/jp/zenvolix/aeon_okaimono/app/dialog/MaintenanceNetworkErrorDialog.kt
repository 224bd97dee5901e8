/*
 * Shows a fixed maintenance network error notice in the shared dialog_maintenance layout, built
 * like MaintenanceErrorDialog but with different string resources. onCreateView writes the error
 * title and message, moves visibility from the normal text views to the error ones and hides the
 * barcode row. The OK button dismisses, and each dismissal posts this class's own ActionDismiss
 * through BusHolder.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.util.BusHolder

class MaintenanceNetworkErrorDialog : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.VersionBackgroundDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val rootView = inflater.inflate(R.layout.dialog_maintenance, container, false)
        val title = getString(R.string.dialog_title_maintenance_network_error)
        val message = getString(R.string.dialog_message_maintenance_network_error)
        rootView.findViewById<TextView>(R.id.text_title_error).text = title
        rootView.findViewById<TextView>(R.id.text_message_error).text = message

        // Both text pairs live in the same layout, so the unused normal pair has to be hidden
        // explicitly.
        rootView.findViewById<TextView>(R.id.text_title).visibility = View.GONE
        rootView.findViewById<TextView>(R.id.text_message).visibility = View.GONE
        rootView.findViewById<TextView>(R.id.text_title_error).visibility = View.VISIBLE
        rootView.findViewById<TextView>(R.id.text_message_error).visibility = View.VISIBLE
        rootView.findViewById<LinearLayout>(R.id.layout_spbarcode).visibility = View.GONE

        rootView.findViewById<View>(R.id.button_ok).setOnClickListener { dismiss() }
        return rootView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        BusHolder.get().post(ActionDismiss())
    }

    /**
     * This type is distinct from the ActionDismiss types of the other maintenance dialogs, so a
     * subscriber can react to this dialog alone.
     */
    class ActionDismiss

    companion object {

        fun newInstance(): MaintenanceNetworkErrorDialog {
            return MaintenanceNetworkErrorDialog().apply {
                arguments = Bundle()
            }
        }
    }
}
