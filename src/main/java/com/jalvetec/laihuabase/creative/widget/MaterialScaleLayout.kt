/*
 * Applies a scale matrix to what it draws and reports where its first child ends up under that
 * matrix. Each constructor posts getChildRectF so the child's rectangle is read after layout, and
 * onSizeChanged records the view's own rectangle. Callers change scaleMatrix, call updateScale to
 * refresh the cached scale, and then read bounds, scaleBounds or getScaleValues.
 */
package com.jalvetec.laihuabase.creative.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.orhanobut.logger.Logger

const val MIN_SCALE = 1f

const val MAX_SCALE = 2f

class MaterialScaleLayout : ConstraintLayout {

    val TAG = this.javaClass.simpleName
    var childRect = RectF()

    constructor(ctx: Context) : super(ctx) {
        // Posted so the child has been laid out before its edges are read.
        post { childRect = getChildRectF() }
    }

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        post { childRect = getChildRectF() }
    }

    constructor(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        ctx,
        attrs,
        defStyleAttr
    ) {
        post { childRect = getChildRectF() }
    }


    val scaleMatrix = Matrix()

    var canvasScale = 1F

    val boundRectF = RectF()

    val bounds: RectF get() {
        // The same RectF is filled and returned on every call, so a kept reference changes with
        // later reads.
        val bounds = boundRectF
        scaleMatrix.mapRect(bounds, childRect)
        return bounds
    }

    var rectF: RectF = RectF()
    var scaleRect = RectF()

    val scaleBounds: RectF get() {
        val scaleRect = scaleRect
        scaleMatrix.mapRect(scaleRect, rectF)
        return scaleRect
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rectF = RectF(0f, 0f, w.toFloat(), h.toFloat())
    }

    internal fun getChildRectF(): RectF {
        val child = this.getChildAt(0)
        if (child is View) {
            Logger
                .t(TAG)
                .d(
                    "left = "
                            + child.left
                            + " top = "
                            + child.top
                            + " right = "
                            + child.right
                            + " bottom = "
                            + child.bottom
                )
            return RectF(
                child.left.toFloat(),
                child.top.toFloat(),
                child.right.toFloat(),
                child.bottom.toFloat()
            )
        } else {
            // Reached when there is no child, since getChildAt(0) then returns null.
            throw Error("必须拥有子元素")
        }
    }

    val scale: Float get() {
        return canvasScale
    }

    fun updateScale() {
        val matrixValues = FloatArray(9)
        scaleMatrix.getValues(matrixValues)
        // Only the X scale is read, so scale assumes equal scaling on both axes.
        canvasScale = matrixValues[Matrix.MSCALE_X]
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // View.draw draws children after onDraw on the same canvas, so this clip and matrix apply
        // to them too.
        canvas.clipRect(this.rectF)
        canvas.concat(this.scaleMatrix)
    }

    fun getScaleValues(): FloatArray {
        val result = floatArrayOf(0f, 0f, 0f, 0f)
        val rect = this.bounds
        val scale = this.scale
        val matrix = Matrix()
        matrix.postScale(
            scale,
            scale,
            childRect.left + childRect.width() / 2,
            childRect.top + childRect.height() / 2
        )
        val scaleRect = RectF()
        matrix.mapRect(scaleRect, this.childRect)

        // Offset between the matrix-mapped child and the same child scaled about its own centre.
        // Example: child (0,0,100,100) with the matrix scaling by 2 about the origin gives bounds
        // (0,0,200,200), the centred version is (-50,-50,150,150), so the result is [2, 2, 50,
        // 50].
        val tX = rect.left - scaleRect.left
        val tY = rect.top - scaleRect.top
        result[0] = scale
        result[1] = scale
        result[2] = tX
        result[3] = tY
        return result
    }
}
