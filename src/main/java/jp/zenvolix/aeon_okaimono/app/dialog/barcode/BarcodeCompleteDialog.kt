/*
 * Confirmation dialog inflated from dialog_barcode_complete on the frameless custom background
 * style; its OK button only dismisses it.
 */
package jp.zenvolix.aeon_okaimono.app.dialog.barcode

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.dialog.BaseDialogFragment

/**
 * レシートのバーコード登録が完了したことを知らせるダイアログ。
 */
class BarcodeCompleteDialog : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.CustomBackgroundDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_barcode_complete, container, false)

        val buttonOK = view.findViewById<View>(R.id.button_ok)
        // The button posts no event and returns no result; it just closes the dialog.
        buttonOK.setOnClickListener {
            dismiss()
        }
        return view
    }
}
