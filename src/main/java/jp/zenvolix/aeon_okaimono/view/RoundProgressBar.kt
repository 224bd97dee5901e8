/*
 * Draws a horizontal pill-shaped progress bar with a rounded background track, and over it a
 * progress drawable clipped to a rounded bar whose length is progress over max. onSizeChanged sets
 * both stroke widths to the view height so the round caps fill the view top to bottom. onDraw uses
 * a layer with a SRC_ATOP paint so the drawable shows only where the progress line was painted.
 */
package jp.zenvolix.aeon_okaimono.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import jp.zenvolix.aeon_okaimono.R
import kotlin.math.roundToInt

class RoundProgressBar: View {

    private var backgroundPaint = Paint()
    private var progressPaint = Paint()
    private var maskPaint = Paint()
    private val copyPaint = Paint()
    private val drawableRect: Rect = Rect()

    private var progressDrawable: Drawable? = null

    var max = 100
    var progress = 0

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

        var bgColor = Color.TRANSPARENT

        attrs?.let {
            val a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar, defStyleAttr, 0)

            bgColor = a.getColor(R.styleable.RoundProgressBar_barBackgroundColor, Color.TRANSPARENT)
            progressDrawable = a.getDrawable(R.styleable.RoundProgressBar_progressDrawable)
            max = a.getInt(R.styleable.RoundProgressBar_android_max, 100)
            progress = a.getInt(R.styleable.RoundProgressBar_android_progress, 0)

            a.recycle()
        }

        backgroundPaint.strokeCap = Paint.Cap.ROUND
        backgroundPaint.color = bgColor
        backgroundPaint.style = Paint.Style.STROKE
        backgroundPaint.isAntiAlias = true

        progressPaint.strokeCap = Paint.Cap.ROUND
        progressPaint.style = Paint.Style.STROKE
        progressPaint.isAntiAlias = true

        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // With the stroke width equal to the height, a line at y = height/2 fills the full height,
        // and its round caps add half the height past each end.
        backgroundPaint.strokeWidth = h.toFloat()
        progressPaint.strokeWidth = h.toFloat()

    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) return

        val radius = height / 2.0f
        // Removing both cap radii keeps the caps inside the view: width 200 and height 20 give
        // radius 10 and contentWidth 180, so progress 50 of 100 yields barLength 90, a line from x
        // 10 to 100 whose caps reach x 0 to 110.
        val contentWidth = width - radius * 2
        val barLength = contentWidth * progress / max.toFloat()
        canvas.drawLine(radius, radius, contentWidth + radius, radius, backgroundPaint)

        // At zero progress the layers are skipped and only the track shows.
        if (barLength > 0) {
            val count = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), copyPaint)

            canvas.drawLine(radius, radius, barLength + radius, radius, progressPaint)

            // Paint the drawable only where the progress line was drawn
            canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), maskPaint)
            drawableRect.apply {
                left = 0
                top = 0
                bottom = height
                // The rect covers the bar including both caps, which is barLength plus one full
                // height, so the drawable is stretched over exactly the visible bar (110 px wide
                // in the example above).
                right = (barLength + radius * 2).roundToInt()
            }

            progressDrawable?.bounds = drawableRect

            progressDrawable?.draw(canvas)

            canvas.restoreToCount(count)
        }

    }

}
