/*
 * Shows a dialog with two linked NumberPickers, one for an area and one for a prefecture, and
 * publishes the chosen prefecture as a SelectPrefectureResult on the BusHolder bus. The factory
 * methods put the message and an optional initial prefecture ID into the arguments, and
 * onCreateView reads them back. PrefectureManager is created in onCreate and supplies the ranges
 * and names for both pickers. Each area change narrows the prefecture picker to that area's ID
 * span through updatePrefecturePicker.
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
import android.widget.TextView
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.util.PrefectureManager

/**
 * The private constructor forces callers through newInstance, so the arguments bundle that
 * onCreateView requires is always set.
 */
class SelectPrefectureDialog private constructor() : BaseDialogFragment() {

    data class SelectPrefectureResult(val prefecture: PrefectureManager.Prefecture)

    companion object {
        const val ARG_MESSAGE_ID = "messageId"
        const val ARG_MESSAGE = "message"
        const val ARG_PREF_ID = "prefId"

        fun newInstance(messageId: Int, prefId: Int?): SelectPrefectureDialog {
            val args = Bundle()
            args.putInt(ARG_MESSAGE_ID, messageId)
            prefId?.let {
                args.putInt(ARG_PREF_ID, it)
            }
            val fragment = SelectPrefectureDialog()
            fragment.arguments = args
            return fragment
        }

        fun newInstance(message: String, prefId: Int?): SelectPrefectureDialog {
            val args = Bundle()
            args.putString(ARG_MESSAGE, message)
            prefId?.let {
                args.putInt(ARG_PREF_ID, it)
            }
            val fragment = SelectPrefectureDialog()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Assigned in onCreate, which runs before onCreateView reads it.
     */
    private lateinit var prefectureManager: PrefectureManager
    private lateinit var pickerArea: NumberPicker
    private lateinit var pickerPrefecture: NumberPicker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefectureManager = PrefectureManager(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.dialog_select_prefecture, container, false)
        val args = arguments ?: throw IllegalStateException("arguments is null")

        // A literal message string takes precedence over the resource ID.
        val message = args.getString(ARG_MESSAGE) ?: getString(args.getInt(ARG_MESSAGE_ID))
        view.findViewById<TextView>(R.id.text_message).text = message

        pickerArea = view.findViewById(R.id.picker_area)
        pickerPrefecture = view.findViewById(R.id.picker_prefecture)

        pickerArea.minValue = prefectureManager.getAreaStart()
        pickerArea.maxValue = prefectureManager.getAreaEnd()
        pickerArea.displayedValues = prefectureManager.getAreaNames()
        pickerArea.wrapSelectorWheel = false
        pickerArea.value = pickerArea.minValue

        // The picker starts with the full prefecture range and names, and updatePrefecturePicker
        // narrows it below.
        pickerPrefecture.minValue = prefectureManager.getPrefectureStart()
        pickerPrefecture.maxValue = prefectureManager.getPrefectureEnd()
        pickerPrefecture.wrapSelectorWheel = false
        pickerPrefecture.displayedValues = prefectureManager.getPrefectureNames()

        pickerArea.setOnValueChangedListener { _, _, newVal ->
            updatePrefecturePicker(newVal)
        }

        // Prefecture ID 0 means no initial selection
        val prefId = args.getInt(ARG_PREF_ID, 13)
        if (prefId != 0) {
            val area = prefectureManager.getAreaByPrefectureId(prefId)
            if (area != null) {
                // An ID whose area cannot be found is ignored, leaving the first area selected.
                pickerPrefecture.value = prefId
                pickerArea.value = area.id
            }
        }

        // Setting pickerArea.value from code does not fire the change listener, so the prefecture
        // picker is narrowed to the area explicitly here.
        updatePrefecturePicker(pickerArea.value)

        view.findViewById<View>(R.id.button_ok).setOnClickListener {
            val prefecture = prefectureManager.getPrefecture(pickerPrefecture.value)
            // The picker value is the prefecture ID itself, because the prefecture picker's range
            // is set to ID spans.
            dismiss()
            BusHolder.get().post(SelectPrefectureResult(prefecture))
        }
        view.findViewById<View>(R.id.button_cancel).setOnClickListener {
            dismiss()
        }

        return view
    }

    private fun updatePrefecturePicker(areaId: Int) {
        val area = prefectureManager.getArea(areaId)
        if (area != null) {
            val prefectures = prefectureManager.getPrefectures(area)
            val prevValue = pickerPrefecture.value
            // Clearing the names before changing the range stops the picker from indexing the old
            // array against the new bounds; the new names are set only after the range is final.
            pickerPrefecture.displayedValues = null
            pickerPrefecture.minValue = area.prefIdStart
            pickerPrefecture.maxValue = area.prefIdEnd
            pickerPrefecture.wrapSelectorWheel = false
            // An in-range previous value is kept. For example, with a span of 8..14, a previous 13
            // stays and a previous 20 becomes 8.
            if (prevValue < area.prefIdStart || area.prefIdEnd < prevValue) {
                pickerPrefecture.value = area.prefIdStart
            }
            pickerPrefecture.displayedValues = prefectures.map { it.name }.toTypedArray()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The transparent window background leaves only the inflated layout visible, without the
        // default dialog backdrop.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }
}
