/*
 * Shows a barcode image loaded from a string, its digits grouped for reading, an optional title
 * and text, and a button that opens the app's store page. The whole layout stays hidden until
 * Glide delivers the image. If the load fails, the dialog closes and a MaintenanceErrorDialog
 * opens instead. Back presses and outside touches do not close it, so it goes away only through
 * the button or a failed load. Either way, onDismiss then posts ActionDismiss on the bus.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.util.BusHolder

class TransitionalMeasuresDialog : BaseDialogFragment() {
    companion object {

        internal const val ARG_SPBARCODE = "sp_barcode"
        internal const val ARG_TITLE = "title"
        internal const val ARG_TEXT = "text"

        fun newInstance(spbarcode: String?, title: String?, text: String?): TransitionalMeasuresDialog {
            val dialog = TransitionalMeasuresDialog()

            val args = Bundle()
            args.putString(ARG_SPBARCODE, spbarcode)
            args.putString(ARG_TITLE, title)
            args.putString(ARG_TEXT, text)

            dialog.arguments = args

            return dialog
        }
    }

    /**
     * Event with no data, posted on every dismissal.
     */
    class ActionDismiss

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.VersionBackgroundDialog)

        setCancelable(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_transitional_measures, container, false)

        val spbarcode = requireArguments().getString(ARG_SPBARCODE)
        val imageSPBarcode = view.findViewById<ImageView>(R.id.image_spbarcode)

        val layoutOverall = view.findViewById<LinearLayout>(R.id.layout_overall)
        // Hidden until onResourceReady, so no half-filled dialog appears while the image loads.
        layoutOverall.visibility = View.INVISIBLE

        Glide.with(this)
            .load(spbarcode)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean): Boolean {
                    // 画像取得失敗時は表示しない
                    dismiss()
                    // エラー表示
                    MaintenanceErrorDialog
                        .newInstance()
                        .show(parentFragmentManager, "MaintenanceErrorDialog")

                    // Returning false lets Glide go on with its own error handling for the target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean): Boolean {
                    if (resource == null) {
                        // 画像取得失敗時は表示しない
                        dismiss()
                        // エラー表示
                        MaintenanceErrorDialog
                            .newInstance()
                            .show(parentFragmentManager, "MaintenanceErrorDialog")

                        // Returning true tells Glide this case is handled, so nothing is set into
                        // the image view.
                        return true
                    }

                    layoutOverall.visibility = View.VISIBLE

                    // Returning false lets Glide put the drawable into imageSPBarcode as usual.
                    return false
                }
            })
            .into(imageSPBarcode)

        // Without a title or text argument, the layout's own strings stay in place.
        val title = requireArguments().getString(ARG_TITLE, null)
        val text = requireArguments().getString(ARG_TEXT, null)

        if (title != null) {
            view.findViewById<TextView>(R.id.transitional_measures_title).text = title
        }
        if (text != null) {
            view.findViewById<TextView>(R.id.transitional_measures_text).text = text
        }

        // Takes the 16 characters that end 4 before the end of the string; for a 30-character
        // string that is indices 10 until 26. The string needs at least 20 characters, or
        // substring throws.
        val sliceInfo = spbarcode!!.substring(spbarcode.length - 16 - 4, spbarcode.length - 4)
        // Splits the 16 characters into four groups of four joined by spaces, so
        // "1234567890123456" becomes "1234 5678 9012 3456".
        val tenCodeNum = sliceInfo.substring(0, 4) + " " + sliceInfo.substring(4, 8) + " " + sliceInfo.substring(8, 12) + " " +  sliceInfo.substring(12)
        view.findViewById<TextView>(R.id.text_spbarcode).text = tenCodeNum

        view.findViewById<View>(R.id.button_download).setOnClickListener {
            showStoreApp()

            // The dialog closes even when no store activity was found.
            dismiss()
        }

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        BusHolder.get().post(ActionDismiss())
    }

    private fun showStoreApp() {
        val activity = activity ?: return

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=jp.zenvolix.aeon_okaimono")
        intent.setPackage("com.android.vending")
        // Starts only if an installed activity in the store package can handle the intent;
        // otherwise nothing opens.
        if (intent.resolveActivity(activity.packageManager) != null) {
            startActivity(intent)
        }
    }
}
