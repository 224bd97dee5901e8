/*
 * Draws a circular progress ring made of a full background circle plus an arc in the corner color.
 * The arc starts at the top and sweeps clockwise in proportion to progress over max. init reads
 * the stroke width, colors and values from attributes and builds the two stroke paints. onMeasure
 * forces a square so that the arc's bounding rectangle is a circle.
 */
package jp.zenvolix.aeon_okaimono.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import jp.zenvolix.aeon_okaimono.R
import kotlin.math.min

class ProgressCircle: View {
    private lateinit var paintBackground: Paint
    private lateinit var paintProgress: Paint
    private var strokeWidth = 0f
    var max = 100
    var progress = 0
    /**
     * Without attributes nothing is read, so strokeWidth stays 0 and the background stays
     * transparent; the 30f default applies only when attrs exist.
     */
    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }
    private fun init(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {

        var cornerColor = Color.BLACK
        var bgcolor = Color.TRANSPARENT
        attrs?.let {
            val a = context.obtainStyledAttributes(attrs, R.styleable.ProgressCircle, defStyleAttr, 0)

            strokeWidth = a.getDimension(R.styleable.ProgressCircle_strokeWidth, 30f)
            bgcolor = a.getColor(R.styleable.ProgressCircle_bgStrokeColor, Color.TRANSPARENT)

            cornerColor = a.getColor(R.styleable.ProgressCircle_cornerColor, Color.BLACK)
            max = a.getInt(R.styleable.ProgressCircle_max, 100)
            progress = a.getInt(R.styleable.ProgressCircle_progress, 0)

            a.recycle()
        }

        paintBackground = Paint()
        paintBackground.color = bgcolor
        paintBackground.strokeWidth = strokeWidth
        paintBackground.style = Paint.Style.STROKE
        paintBackground.isAntiAlias = true

        paintProgress = Paint()
        paintProgress.color = cornerColor
        paintProgress.strokeWidth = strokeWidth
        paintProgress.style = Paint.Style.STROKE
        paintProgress.isAntiAlias = true
        paintProgress.strokeCap = Paint.Cap.ROUND
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The height is replaced by the width spec size, so the view is always square whatever its
        // height constraint.
        val size = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(size, size)
    }
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Subtracting half the stroke keeps the ring inside the view: width 200 and stroke 30 give
        // radius 85, whose stroke spans 70 to 100 from the center.
        val radius = width / 2 - strokeWidth / 2

        // background
        canvas?.drawCircle(measuredWidth / 2f, measuredWidth / 2f, radius, paintBackground)

        val halfOfStrokeWidth = strokeWidth / 2

        // progress
        val sweepAngle = min(progress, max).toFloat() / max.toFloat() * 360
        canvas?.drawArc(halfOfStrokeWidth, halfOfStrokeWidth,
                        (width - halfOfStrokeWidth), (height - halfOfStrokeWidth),
                        270f, sweepAngle, false, paintProgress)
    }
}
