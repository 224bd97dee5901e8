/*
 * Shows a number picker of subclass choices for one prefecture and reports the chosen value over
 * the app's event bus. newInstance stores the prefecture id and an optional current code in the
 * arguments. onCreateView then uses the PrefectureManager built in onCreate to turn that id into
 * the picker's range and labels. OK posts a SelectSubclassResult and closes; cancel just closes.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.util.PrefectureManager

class SelectSubclassDialog private constructor() : BaseDialogFragment() {

    companion object {

        internal const val ARG_PREF_ID = "prefId"
        internal const val ARG_SUBCLASS_CODE = "subclassCode"

        fun newInstance(prefId: Int, subclassCode: Int?): SelectSubclassDialog {
            val args = Bundle()
            args.putInt(ARG_PREF_ID, prefId)
            // A null code leaves the key out, so onCreateView reads its default of 0 and keeps the
            // lowest value selected.
            subclassCode?.also {
                args.putInt(ARG_SUBCLASS_CODE, it)
            }
            val fragment = SelectSubclassDialog()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Event posted on OK; prefId is copied from the arguments so receivers know which prefecture
     * the code belongs to.
     */
    data class SelectSubclassResult(
        var prefId: Int,
        val subclassCode: Int)

    private lateinit var prefectureManager: PrefectureManager

    private lateinit var pickerSubclass: NumberPicker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = requireContext()

        // Created here because onCreate runs before onCreateView, which needs it already set.
        prefectureManager = PrefectureManager(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_select_subclass, container, false)

        val args = arguments ?: throw IllegalStateException("arguments is null")

        val prefId = args.getInt(ARG_PREF_ID)

        val prefecture = prefectureManager.getPrefecture(prefId)

        pickerSubclass = view.findViewById(R.id.picker_subclass)

        pickerSubclass.minValue = prefectureManager.getSubclassStart(prefecture)
        pickerSubclass.maxValue = prefectureManager.getSubclassEnd(prefecture)
        pickerSubclass.displayedValues = prefectureManager.getSubclassNames(prefecture)
        pickerSubclass.wrapSelectorWheel = false
        pickerSubclass.value = pickerSubclass.minValue

        // 0 means no preselection, so a stored code of 0 cannot be restored and the minimum stays
        // selected.
        val subclassCode = args.getInt(ARG_SUBCLASS_CODE, 0)

        if (subclassCode != 0) {
            pickerSubclass.value = subclassCode
        }

        view.findViewById<View>(R.id.button_ok).setOnClickListener {
            val bus = BusHolder.get()

            // Posted before dismiss, using the picker's value at click time.
            bus.post(SelectSubclassResult(prefId, pickerSubclass.value))

            dismiss()
        }

        view.findViewById<View>(R.id.button_cancel).setOnClickListener {
            dismiss()
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // A transparent window background lets only the inflated layout's own drawing show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }
}
