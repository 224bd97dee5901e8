/*
 * Shows a frameless error dialog whose message comes from a string resource id and whose title can
 * be hidden. newInstance stores the id and a title flag in the arguments Bundle, onCreate sets the
 * style, and onCreateView reads both values back to fill the layout. The OK button only dismisses.
 * Because the values travel in arguments rather than fields, they are restored when the fragment
 * is recreated.
 */
package jp.zenvolix.aeon_okaimono.app.dialog.barcode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.dialog.BaseDialogFragment

class BarcodeAPIErrorDialog : BaseDialogFragment() {

    companion object {
        const val ARG_BARCODE_TITLE = "barcodeTitle"
        const val ARG_BARCODE_TEXT = "barcodeText"

        /**
         * barcodeText must be a valid string resource id, because onCreateView passes it to
         * getString; barcodeTitle defaults to true, so callers that omit it get the title shown.
         */
        fun newInstance(barcodeText: Int, barcodeTitle: Boolean = true) = BarcodeAPIErrorDialog().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_BARCODE_TITLE, barcodeTitle)
                putInt(ARG_BARCODE_TEXT, barcodeText)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set in onCreate, before the view and dialog exist, so the custom background
        // style with no frame takes effect.
        setStyle(STYLE_NO_FRAME, R.style.CustomBackgroundDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_barcode_api_error, container, false)
        val arguments = requireArguments()
        val isTitleShow = arguments.getBoolean(ARG_BARCODE_TITLE)
        // The title is only ever hidden, never made visible here, so with true the layout's own
        // visibility applies; newInstance(id, false) leaves just the message and OK button.
        if (!isTitleShow) {
            view.findViewById<TextView>(R.id.title_api_error).visibility = View.GONE
        }
        val messageId = arguments.getInt(ARG_BARCODE_TEXT)
        view.findViewById<TextView>(R.id.text_api_error).text = getString(messageId)

        val buttonOK = view.findViewById<View>(R.id.button_ok)
        buttonOK.setOnClickListener {
            dismiss()
        }
        return view
    }
}
