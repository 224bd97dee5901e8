/*
 * Shows an online-shop coupon's promotion code, with buttons to copy it to the clipboard, open the
 * shop's page, or cancel. The shop name fills both the message and the button label.
 */
package jp.zenvolix.aeon_okaimono.app.dialog.coupon

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.dialog.BaseDialogFragment
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon

/**
 * ECクーポンダイアログ
 */
class EcCouponDialog : BaseDialogFragment() {
    companion object {
        const val ARG_COUPON = "coupon"

        fun newInstance(coupon: Coupon) = EcCouponDialog().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_COUPON, coupon)
            }
        }
    }

    //region life cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.CustomBackgroundDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_ec_coupon, container, false)

        val coupon = requireArguments().getSerializable(ARG_COUPON) as Coupon

        // When couponDetail is null, the inflated layout is returned with no text or click
        // listeners set.
        val couponDetail = coupon.couponDetail ?: return view

        with(view) {
            findViewById<TextView>(R.id.text_message).text =
                getString(R.string.label_coupon_ec_coupon_desc, couponDetail.ecName)
            findViewById<TextView>(R.id.text_promotion_code).text = couponDetail.proNo
            findViewById<View>(R.id.button_copy).setOnClickListener {
                copyPromotionCodeToClipboard()
            }
            findViewById<Button>(R.id.button_to_ec_site).also {
                it.text = getString(R.string.button_to_ec_site, couponDetail.ecName)
                it.setOnClickListener {
                    // Opens ecUrl with whichever app handles ACTION_VIEW for that URI.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(couponDetail.ecUrl))
                    startActivity(intent)
                }
            }
            findViewById<View>(R.id.button_cancel).setOnClickListener {
                dismiss()
            }
        }

        return view
    }

    /**
     * Returns quietly if the view or context is gone. It copies the code as currently shown in the
     * TextView, not the value from couponDetail. It then reveals the "copied" label, which stays
     * visible.
     */
    private fun copyPromotionCodeToClipboard() {
        val view = view ?: return
        val context = context ?: return
        val text = view.findViewById<TextView>(R.id.text_promotion_code).text
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("promotionCode", text)
        clipboard.setPrimaryClip(clip)
        view.findViewById<View>(R.id.text_promotion_code_copied).visibility = View.VISIBLE
    }
    //endregion
}
