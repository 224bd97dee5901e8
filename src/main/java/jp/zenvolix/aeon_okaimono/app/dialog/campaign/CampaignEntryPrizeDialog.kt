/*
 * Inflates the prize layout on the frameless custom background style, sets its title from a string
 * resource, and wires the later button to dismiss; nothing is posted when the dialog closes.
 */
package jp.zenvolix.aeon_okaimono.app.dialog.campaign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.dialog.BaseDialogFragment

/**
 * 常時当選応募型で景品（クーポン）を獲得したときのダイアログ。
 */
class CampaignEntryPrizeDialog : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.CustomBackgroundDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The same layout as CampaignEntryCompletePrizeDialog, with a title that has no entry count.
        val view = inflater.inflate(R.layout.dialog_campaign_entry_prize, container, false)
        val textTitle = view.findViewById<TextView>(R.id.text_title)
        // getString needs the fragment to be attached, which is the case during onCreateView.
        textTitle.text = getString(R.string.dialog_title_campaign_entry_prize)

        val buttonLater = view.findViewById<View>(R.id.button_later)
        buttonLater.setOnClickListener {
            // Later only closes the dialog; no other action is taken on the prize here.
            dismiss()
        }
        return view
    }
}
