/*
 * Asks the user to confirm breaking a coupon. On confirmation it posts the coupon and its position
 * as a CouponConfirmBreakResult through BusHolder, then dismisses. newInstance stores both values
 * in the arguments Bundle, and onCreateView reads them back so the click listeners capture them.
 * Cancel only dismisses and posts nothing, so a result is sent only for the break choice.
 */
package jp.zenvolix.aeon_okaimono.app.dialog.coupon

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.app.dialog.BaseDialogFragment
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.result.Coupon

class CouponConfirmBreakDialog : BaseDialogFragment() {

    companion object {
        const val ARG_COUPON = "coupon"
        const val ARG_POSITION = "position"

        /**
         * Coupon must be Serializable for putSerializable; position is not checked here and is
         * copied unchanged into the result.
         */
        fun newInstance(coupon: Coupon, position: Int) = Bundle()
            .also {
                it.putSerializable(ARG_COUPON, coupon)
                it.putInt(ARG_POSITION, position)
            }.let {
                CouponConfirmBreakDialog().also { fragment ->
                    fragment.arguments = it
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.CustomBackgroundDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val arguments = requireArguments()
        // The cast throws if the key is missing or holds another type, so the dialog depends on
        // arguments built by newInstance.
        val coupon = arguments.getSerializable(ARG_COUPON) as Coupon
        val position = arguments.getInt(ARG_POSITION)
        val view = inflater.inflate(R.layout.dialog_coupon_confirm_break, container, false)
        view.findViewById<View>(R.id.button_cancel).setOnClickListener {
            dismiss()
        }
        view.findViewById<View>(R.id.button_break_coupon).setOnClickListener {
            val result = CouponConfirmBreakResult(coupon, position)
            // The result is posted before dismiss(), while the dialog is still attached.
            BusHolder.get().post(result)
            dismiss()
        }
        return view
    }

    /**
     * This is the event sent on the bus; as a data class, its equality and hashCode come from
     * coupon and position.
     */
    data class CouponConfirmBreakResult(val coupon: Coupon, val position: Int)
}
