/*
 * Shows a fixed maintenance error notice, which MaintenanceDialog opens when its barcode image
 * cannot be loaded, in the same dialog_maintenance layout. It fills that layout's separate error
 * title and message views from string resources and hides the normal title, message and barcode
 * row. When dismissed, it posts its own ActionDismiss event through BusHolder.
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

class MaintenanceErrorDialog : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.VersionBackgroundDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val rootView = inflater.inflate(R.layout.dialog_maintenance, container, false)
        val title = getString(R.string.dialog_title_maintenance_error)
        val message = getString(R.string.dialog_message_maintenance_error)
        rootView.findViewById<TextView>(R.id.text_title_error).text = title
        rootView.findViewById<TextView>(R.id.text_message_error).text = message

        // The shared layout holds both text pairs, so only the error pair is left visible here.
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
     * Because it is nested, it is a different type from MaintenanceDialog.ActionDismiss, and a bus
     * subscriber can tell the two apart.
     */
    class ActionDismiss

    companion object {

        /**
         * The texts come from resources, so the Bundle stays empty.
         */
        fun newInstance(): MaintenanceErrorDialog {
            return MaintenanceErrorDialog().apply {
                arguments = Bundle()
            }
        }
    }
}
