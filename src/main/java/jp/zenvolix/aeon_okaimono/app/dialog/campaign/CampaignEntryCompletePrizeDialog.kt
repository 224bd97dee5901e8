/*
 * Shows the prize variant of the campaign completion dialog. newInstance stores the entry count in
 * the arguments, and onCreateView inflates the prize layout and puts the count into the shared
 * completion title. The only button wired here is "later", which dismisses the dialog.
 */
package jp.zenvolix.aeon_okaimono.app.dialog.campaign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.dialog.BaseDialogFragment

class CampaignEntryCompletePrizeDialog : BaseDialogFragment() {
    companion object {
        const val ARG_ENTRY_COUNT = "entryCount"

        fun newInstance(entryCount: Int) = CampaignEntryCompletePrizeDialog().apply {
            arguments = Bundle().apply {
                putInt(ARG_ENTRY_COUNT, entryCount)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.CustomBackgroundDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_campaign_entry_prize, container, false)
        val arguments = requireArguments()
        // This defaults to 0 if the arguments lack the key, and the 0 is shown as is.
        val entryCount = arguments.getInt(ARG_ENTRY_COUNT)
        val textTitle = view.findViewById<TextView>(R.id.text_title)
        textTitle.text = getString(R.string.dialog_title_campaign_entry_complete, entryCount)

        // Only this button gets a listener here; any other control in the prize layout does
        // nothing unless the layout itself handles it.
        val buttonLater = view.findViewById<View>(R.id.button_later)
        buttonLater.setOnClickListener {
            dismiss()
        }
        return view
    }
}
