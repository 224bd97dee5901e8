/*
 * A frameless dialog with year and month number pickers, seeded from optional arguments or fixed
 * defaults. Callers create it through newInstance because the constructor is private. OK posts a
 * SelectBirthMonthResult with the picked values to the bus from BusHolder and then dismisses.
 * Cancel only dismisses, so no result event is posted.
 */
package jp.zenvolix.aeon_okaimono.app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import java.util.Calendar
import jp.zenvolix.aeon_okaimono.R
import jp.zenvolix.aeon_okaimono.util.BusHolder

/**
 * 生年月選択ダイアログ
 */
class SelectBirthMonthDialog private constructor() : BaseDialogFragment() {
  companion object {
    const val ARG_YEAR = "year"
    const val ARG_MONTH = "month"

    private const val YEAR_START = 1900
    /**
     * Evaluated once, when the companion object is initialized, so the upper bound is the calendar
     * year at that moment.
     */
    private val YEAR_END = Calendar.getInstance().get(Calendar.YEAR)
    private const val MONTH_START = 1
    private const val MONTH_END = 12

    private const val INITIAL_YEAR = 1980
    private const val INITIAL_MONTH = 1

    /**
     * A null year or month is left out of the bundle, so onCreateView falls back to INITIAL_YEAR
     * or INITIAL_MONTH for it.
     */
    fun newInstance(year: Int?, month: Int?): SelectBirthMonthDialog {
      val args = Bundle().also {
        if (year != null) it.putInt(ARG_YEAR, year)
        if (month != null) it.putInt(ARG_MONTH, month)
      }
      return SelectBirthMonthDialog().also { it.arguments = args }
    }
  }

  private lateinit var pickerYear: NumberPicker
  private lateinit var pickerMonth: NumberPicker

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NO_FRAME, R.style.CustomBackgroundDialog)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.dialog_select_birth_month, container, false)

    this.pickerYear = view.findViewById(R.id.picker_year)
    this.pickerMonth = view.findViewById(R.id.picker_month)

    // The ranges are set before the values below, so the seeded values are applied against these
    // bounds.
    this.pickerYear.minValue = YEAR_START
    this.pickerYear.maxValue = YEAR_END

    this.pickerMonth.minValue = MONTH_START
    this.pickerMonth.maxValue = MONTH_END

    // With no arguments an empty Bundle is used, giving 1980 and 1 as the start values.
    with(this.arguments ?: Bundle()) {
      this@SelectBirthMonthDialog.pickerYear.value = getInt(ARG_YEAR, INITIAL_YEAR)
      this@SelectBirthMonthDialog.pickerMonth.value = getInt(ARG_MONTH, INITIAL_MONTH)
    }

    view.findViewById<View>(R.id.button_cancel).setOnClickListener {
      dismiss()
    }

    // The picker values are read when OK is tapped, so they reflect the user's last scroll.
    view.findViewById<View>(R.id.button_ok).setOnClickListener {
      val bus = BusHolder.get()
      bus.post(SelectBirthMonthResult(this.pickerYear.value, this.pickerMonth.value))
      dismiss()
    }

    return view
  }

  /**
   * The month is 1-based (1 to 12), matching MONTH_START and MONTH_END rather than Calendar's
   * zero-based months.
   */
  class SelectBirthMonthResult(val year: Int, val month: Int)
}
