package jp.zenvolix.aeon_okaimono.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * スタンプカード。setTotalStamps の数だけ枠を並べ、addStamps で追加した順に先頭の枠から押印する。
 * 押印した枠には獲得日を表示する。
 */
class StampCardView: View {
    private val paintSlot = Paint()
    private val paintStamp = Paint()
    private val paintDate = Paint()

    private var totalStamps = 0
    /**
     * One entry per stamp, holding the date text shown in its slot.
     */
    private val stampDates = arrayListOf<String>()

    constructor(context: Context) : super(context) {
        init()
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        val density = resources.displayMetrics.density

        paintSlot.color = Color.LTGRAY
        paintSlot.strokeWidth = 2 * density
        paintSlot.style = Paint.Style.STROKE
        paintSlot.isAntiAlias = true

        paintStamp.color = Color.rgb(0xE5, 0x39, 0x35)
        paintStamp.style = Paint.Style.FILL
        paintStamp.isAntiAlias = true

        paintDate.color = Color.WHITE
        paintDate.textSize = 11 * density
        paintDate.textAlign = Paint.Align.CENTER
        paintDate.isAntiAlias = true
    }

    /**
     * カードの枠数を設定する。
     */
    fun setTotalStamps(total: Int) {
        totalStamps = total
        // The number of rows, and so the height, follows the number of slots.
        requestLayout()
        invalidate()
    }

    /**
     * 押印をすべて消す。
     */
    fun clearStamps() {
        stampDates.clear()
        invalidate()
    }

    /**
     * 同じ日付のスタンプを count 個押印する。枠を超えた分は表示しない。
     */
    fun addStamps(date: String, count: Int) {
        repeat(count) {
            stampDates.add(date)
        }
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Square cells, COLUMNS per row: 12 slots on a 500px wide view give 3 rows of 100px.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val rows = (totalStamps + COLUMNS - 1) / COLUMNS
        setMeasuredDimension(width, width / COLUMNS * rows)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) return

        val cellSize = width / COLUMNS.toFloat()
        // The slot circle is inset by a tenth of the cell so neighbouring slots do not touch.
        val radius = cellSize / 2 - cellSize / 10

        for (i in 0 until totalStamps) {
            val cx = cellSize * (i % COLUMNS) + cellSize / 2
            val cy = cellSize * (i / COLUMNS) + cellSize / 2

            if (i < stampDates.size) {
                canvas.drawCircle(cx, cy, radius, paintStamp)
                // Centres the text vertically on the slot's centre.
                val textY = cy - (paintDate.descent() + paintDate.ascent()) / 2
                canvas.drawText(stampDates[i], cx, textY, paintDate)
            } else {
                canvas.drawCircle(cx, cy, radius - paintSlot.strokeWidth / 2, paintSlot)
            }
        }
    }

    companion object {
        private const val COLUMNS = 5
    }
}
