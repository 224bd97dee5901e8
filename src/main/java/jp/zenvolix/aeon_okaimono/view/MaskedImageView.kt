/*
 * An image view that shows its image only through the alpha of an optional mask drawable read from
 * the maskDrawable attribute. onSizeChanged keeps the mask bounds equal to the view size, and
 * onDraw composites the image over the mask using SRC_ATOP layers. Without a mask it draws like a
 * plain image view.
 */
package jp.zenvolix.aeon_okaimono.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import jp.zenvolix.aeon_okaimono.R

class MaskedImageView: AppCompatImageView {
    private val copyPaint = Paint()
    private lateinit var bounds: Rect
    private lateinit var boundsF: RectF
    private var maskDrawable: Drawable? = null
    private lateinit var maskPaint: Paint

    /**
     * This constructor skips init, so maskDrawable stays null and onDraw takes the plain path that
     * never touches the uninitialized maskPaint.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs, 0)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context, attrs, defStyleAttr)
    }

    private fun init(context: Context, attrs: AttributeSet, defStyle: Int) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.MaskedImageView, defStyle, 0)
        maskDrawable = array.getDrawable(R.styleable.MaskedImageView_maskDrawable)
        array.recycle()
        maskPaint = Paint()
        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // bounds and boundsF are lateinit, so drawing with a mask relies on this running before
        // onDraw.
        bounds = Rect(0, 0, w, h)
        boundsF = RectF(bounds)
    }

    override fun onDraw(canvas: Canvas?) {
        if (maskDrawable == null) {
            super.onDraw(canvas)
            return
        }

        // Need to use a new Layer to blend properly
        val count = canvas!!.saveLayer(boundsF, copyPaint)

        // Draw Mask
        maskDrawable?.bounds = bounds
        maskDrawable?.draw(canvas)

        // Whatever is drawn into this layer, here the image, is kept only where the mask layer
        // already has pixels, because maskPaint blends with SRC_ATOP when the layer is merged.
        canvas.saveLayer(boundsF, maskPaint)

        super.onDraw(canvas)

        // Finish
        canvas.restoreToCount(count)
    }

}
