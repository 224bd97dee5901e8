/*
 * Asks the user to confirm member unregistration. The confirm button posts a
 * MemberUnRegisterRequests event on the bus and leaves the dialog open, so the receiver decides
 * what happens next. The back button only dismisses.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.util.BusHolder

class UnRegisterDialog : BaseDialogFragment() {

    /**
     * Event with no data; its type alone signals the request.
     */
    class MemberUnRegisterRequests

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomBackgroundDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        val view = inflater.inflate(
            R.layout.dialog_unregister_confirm, container, false)

        view.findViewById<View>(R.id.button_mypage_member_unRegister).setOnClickListener {
            val bus = BusHolder.get()
            bus.post(MemberUnRegisterRequests())
        }

        view.findViewById<View>(R.id.button_back).setOnClickListener {
            dismiss()
        }

        return view
    }

    companion object {
        fun newInstance(): UnRegisterDialog {
            // The bundle stays empty because the dialog reads no arguments.
            val args = Bundle()

            val fragment = UnRegisterDialog()

            fragment.arguments = args

            return fragment
        }
    }
}
