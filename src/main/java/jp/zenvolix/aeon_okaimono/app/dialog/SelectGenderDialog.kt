/*
 * A frameless dialog that picks a gender from a single number picker. The picker's value is an
 * index into two parallel lists: LABEL_IDS supplies the text shown and GENDER_VALUES supplies the
 * API value. The initial gender is passed in the arguments and converted to an index with
 * getPickerValue. OK converts the index back to an API value, posts a SelectGenderResult to the
 * BusHolder bus and dismisses. Cancel only dismisses.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.util.BusHolder
import jp.zenvolix.aeon_okaimono.webapi.APIConstants

/**
 * 性別選択ダイアログ
 */
class SelectGenderDialog private constructor() : BaseDialogFragment() {
  companion object {
    const val ARG_GENDER = "gender"

    fun newInstance(gender: Int?): SelectGenderDialog {
      val args = Bundle().also {
        if (gender != null) it.putInt(ARG_GENDER, gender)
      }
      return SelectGenderDialog().also { it.arguments = args }
    }
  }

  /**
   * Must stay the same length and order as GENDER_VALUES, because both lists are read with the
   * same picker index.
   */
  private val LABEL_IDS = listOf( R.string.label_gender_woman
                                , R.string.label_gender_man
                                , R.string.label_gender_unanswered
                                )
  private val GENDER_VALUES = listOf( APIConstants.Gender.WOMAN.value
                                    , APIConstants.Gender.MAN.value
                                    , APIConstants.Gender.UNANSWERED.value
                                    )

  private lateinit var pickerGender: NumberPicker

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NO_FRAME, R.style.CustomBackgroundDialog)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.dialog_select_gender, container, false)

    // This works because newInstance always attaches a Bundle, even when the gender is null.
    val args = requireArguments()
    // -1 marks "no gender given". In that case the picker keeps its minimum index 0, the first
    // label.
    val initialGender = args.getInt(ARG_GENDER, -1)

    this.pickerGender = view.findViewById(R.id.picker_gender)
    this.pickerGender.minValue = 0
    this.pickerGender.maxValue = GENDER_VALUES.lastIndex
    this.pickerGender.displayedValues = LABEL_IDS.map({ getString(it) }).toTypedArray()
    // Wrapping is turned off so the three entries do not loop around.
    this.pickerGender.wrapSelectorWheel = false

    if (initialGender != -1) {
      this.pickerGender.value = getPickerValue(initialGender)
    }

    view.findViewById<View>(R.id.button_ok).setOnClickListener {
      val bus = BusHolder.get()
      // Maps the index back to the API value. For example, index 1 posts
      // APIConstants.Gender.MAN.value.
      bus.post(SelectGenderResult(GENDER_VALUES[this.pickerGender.value]))
      dismiss()
    }

    view.findViewById<View>(R.id.button_cancel).setOnClickListener {
      dismiss()
    }

    return view
  }

  /**
   * Linear search that returns the first index holding the given API value, or -1 when no entry
   * matches.
   */
  fun getPickerValue(gender: Int): Int {
    GENDER_VALUES.indices.forEach {
      if (GENDER_VALUES[it] == gender) {
        return it
      }
    }

    return -1
  }

  /**
   * gender holds an API gender value, not a picker index.
   */
  data class SelectGenderResult(var gender: Int)
}
