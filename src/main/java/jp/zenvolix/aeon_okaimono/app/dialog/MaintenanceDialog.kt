/*
 * Shows a frameless maintenance notice whose title and message come from the fragment arguments,
 * optionally with a barcode image that Glide loads from a URL and a grouped text form of the code
 * taken from that URL. The whole content starts invisible. It is shown right away when no barcode
 * URL is given, or only after the image has loaded; a failed or empty load opens
 * MaintenanceErrorDialog instead and leaves the content hidden. Each dismissal posts an
 * ActionDismiss event through BusHolder.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.util.BusHolder

class MaintenanceDialog : BaseDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No frame is drawn, so the look comes entirely from the VersionBackgroundDialog theme.
        setStyle(STYLE_NO_FRAME, R.style.VersionBackgroundDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        val rootView = inflater.inflate(R.layout.dialog_maintenance, container, false)
        val layoutOverall = rootView.findViewById<LinearLayout>(R.id.layout_maintenance_overall).apply {
            // With a barcode it is hidden until the image has loaded; onResourceReady makes it
            // visible again.
            visibility = View.INVISIBLE
        }
        // Throws if the fragment was created without newInstance's arguments; a missing title or
        // message leaves its TextView empty.
        val args = requireArguments()
        val title = args.getString(ARG_TITLE, null)
        val message = args.getString(ARG_MESSAGE, null)
        rootView.findViewById<TextView>(R.id.text_title).text = title
        rootView.findViewById<TextView>(R.id.text_message).text = message

        val layoutSpbarcode = rootView.findViewById<LinearLayout>(R.id.layout_spbarcode)
        val spbarcode = requireArguments().getString(ARG_SPBARCODE, null)
        val imageViewSpbarcode = rootView.findViewById<ImageView>(R.id.image_spbarcode)
        // The barcode row stays hidden unless onResourceReady reports a usable image.
        layoutSpbarcode.visibility = View.GONE
        spbarcode?.let { url ->
            Glide.with(this).load(url).listener(object : RequestListener<Drawable> {
                // Returning false lets Glide apply its normal failure handling to the ImageView
                // while the error dialog appears; the content stays invisible.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    MaintenanceErrorDialog.newInstance().show(parentFragmentManager, "MaintenanceErrorDialog")
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // Returning true tells Glide the target was handled, so nothing is set on the
                    // ImageView.
                    if (resource == null) {
                        MaintenanceErrorDialog.newInstance().show(parentFragmentManager, "MaintenanceErrorDialog")
                        return true
                    }
                    layoutOverall.visibility = View.VISIBLE
                    layoutSpbarcode.visibility = View.VISIBLE
                    return false
                }
            }).into(imageViewSpbarcode)

            // The 16 characters before the 4-character extension, split into groups of four
            val barcode = url.substring(url.length - 16 - 4, url.length - 4).let {
                // Needs a url of at least 20 characters, or substring throws; e.g. a url ending in
                // ABCD1234EFGH5678.png gives the text ABCD 1234 EFGH 5678.
                listOf(
                        it.substring(0, 4),
                        it.substring(4, 8),
                        it.substring(8, 12),
                        it.substring(12)
                ).joinToString(separator = " ")
            }
            rootView.findViewById<TextView>(R.id.text_spbarcode).text = barcode
        } ?: run {
            // Without a barcode there is no image to wait for.
            layoutOverall.visibility = View.VISIBLE
        }

        // dismiss() also reaches onDismiss, so the OK button posts the event too.
        rootView.findViewById<View>(R.id.button_ok).setOnClickListener { dismiss() }
        return rootView
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether from OK or any other route, after the framework's own
        // handling.
        BusHolder.get().post(ActionDismiss())
    }

    class ActionDismiss

    companion object {
        const val ARG_TITLE = "title"
        const val ARG_MESSAGE = "message"
        const val ARG_SPBARCODE = "spbarcode"

        /**
         * The barcode key is written only when it is non-null, so onCreateView's getString returns
         * null and takes the no-barcode branch.
         */
        fun newInstance(title: String?, message: String?, spbarcode: String? = null): MaintenanceDialog {
            return MaintenanceDialog().apply {
                arguments = Bundle().apply {
                    spbarcode?.let {
                        putString(ARG_SPBARCODE, it)
                    }
                    putString(ARG_TITLE, title)
                    putString(ARG_MESSAGE, message)
                }
            }
        }
    }
}
