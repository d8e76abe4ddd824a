/*
 * Handles pinch zoom of the canvas held by a bound MaterialScaleLayout and converts coordinates
 * between the zoomed canvas and the unzoomed one. Touch events go to a ScaleGestureDetector, whose
 * listener post-scales the layout's scaleMatrix within a 1x to 2x range; when the gesture ends, it
 * shifts the matrix so the bounds cover childRect. move() pans only while zoomed in and not
 * pinching. transformEventPoint and transformVertexs map points in opposite directions, and both
 * also apply a padding that depends on the template. bindScaleLayout must be called first, since
 * until then most methods return early or give defaults.
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.widget.MaterialScaleLayout
import com.orhanobut.logger.Logger

/**
 * 素材缩放逻辑类
 * 负责素材被多指缩放功能
 * 初始点转换为当前画布缩放状态下的点
 * 画布原始点转换为当前画布变换之后的点
 *
 */
class ScaleHelper(
        context: Context,
        val elementControllerView: ElementControllerView,
        val startScaleListener: () -> Unit,
        val endScaleListener: () -> Unit) {

    /**
     * Null until bindScaleLayout is called; while it is null, every operation below does nothing
     * or returns a default.
     */
    private var materialScaleLayout: MaterialScaleLayout? = null
    private val scaleGestureDetector: ScaleGestureDetector = ScaleGestureDetector(context, ScaleGestureListener())
    /**
     * True from onScaleBegin until the end of onScaleEnd, and move() is ignored while it is set.
     */
    var isScale: Boolean = false

    /**
     * Lazy, so the template orientation is read once on first use and later changes to it are not
     * seen. A horizontal template gets no left offset and a 160dp top offset; any other template
     * gets a 46dp left offset and no top offset.
     */
    private val paddingLeft: Int by lazy {
        if (ValueOf.TemplateOptimized.horizontal == SceneEntitySetMgr.mTemplateModel.optimized) {
            0
        } else {
            dip2px(46f)
        }
    }

    private val paddingTop: Int by lazy {
        if (ValueOf.TemplateOptimized.horizontal == SceneEntitySetMgr.mTemplateModel.optimized) {
            dip2px(160f)
        } else {
            0
        }
    }

    fun bindScaleLayout(materialScaleLayout: MaterialScaleLayout) {
        this.materialScaleLayout = materialScaleLayout
    }

    /**
     * 检测素材移动边界
     * 禁止素材越过画布边界
     * @param dx
     * @param dy
     */
    private fun checkBorder(dx: Float, dy: Float) {
        val layout = materialScaleLayout
        if (layout != null) {
            val bounds = layout.bounds
            val matrix = layout.scaleMatrix
            val rect = layout.childRect
            var xDiff = dx
            var yDiff = dy
            // Each edge test clamps the shift so that the edge stops exactly on childRect's edge;
            // e.g. bounds.left -20, rect.left 0 and dx 30 give xDiff 20. The right and bottom
            // tests run later, so they override left and top when both trigger.
            if (bounds.left + dx >= rect.left) {
                xDiff = rect.left - bounds.left
            }
            if (bounds.top + dy >= rect.top) {
                yDiff = rect.top - bounds.top
            }
            if (bounds.right + dx <= rect.right) {
                xDiff = rect.right - bounds.right
            }
            if (bounds.bottom + dy <= rect.bottom) {
                yDiff = rect.bottom - bounds.bottom
            }
            // The shift is applied after the scale already in the matrix, so it moves the zoomed
            // content in screen pixels.
            matrix.postTranslate(xDiff, yDiff)
            layout.invalidate()
        }
    }

    /**
     * 是否在缩放状态
     */
    fun isScaling(): Boolean {
        return isScale
    }

    fun onTouchEvent(event: MotionEvent) {
        scaleGestureDetector.onTouchEvent(event)
    }

    /**
     * Set through setMoveLayoutState and reported through isMove.
     */
    private var isMoveLayout = false

    /**
     * 多指移动开关
     */
    fun setMoveLayoutState(state: Boolean) {
        isMoveLayout = state
    }

    fun isMove() = isMoveLayout

    /**
     * 多指移动素材
     */
    fun move(dx: Float, dy: Float) {
        val layout = materialScaleLayout ?: return
        if (isScale) return
        val scale = layout.scale
        // Panning applies only while zoomed in, above 1x and up to 2x, which is the range onScale
        // keeps.
        if (scale <= 1 || scale > 2f) {
            return
        }
        checkBorder(dx, dy)
    }

    /**
     * 同步缩放倍数
     */
    fun scale(elementControllerView: ElementControllerView, controllerInfo: ControllerInfo) {
        val layout = materialScaleLayout ?: return
        val bounds = layout.bounds
        val scale = layout.scale
        val tempMartix = Matrix()
        val rect = layout.childRect
        // Scales childRect about its own center by the current zoom; the gap between that result
        // and the real bounds is the extra offset from the pinch focus. E.g. rect 0..100 at scale
        // 2 becomes -50..150, and bounds.left -30 then gives translationX 20.
        tempMartix.postScale(scale, scale, rect.left + rect.width() / 2, rect.top + rect.height() / 2)
        val tempRect = RectF()
        tempMartix.mapRect(tempRect, rect)
        tempRect.left = bounds.left - tempRect.left
        tempRect.top = bounds.top - tempRect.top
        elementControllerView.scaleX = scale
        elementControllerView.scaleY = scale
        elementControllerView.translationX = tempRect.left
        elementControllerView.translationY = tempRect.top
    }

    /**
     * 将当前画布变换之后坐标系上的点变换回初始画布坐标系
     * @param x
     * @param y
     */
    fun transformEventPoint(x: Float, y: Float): PointF {
        // With no bound layout, only the padding is removed.
        val layout = materialScaleLayout ?: return point.apply {
            this.x = x - paddingLeft
            this.y = y - paddingTop
        }
        if (layout.scaleMatrix.isIdentity) {
            Logger.d("scaleHelper 原始点 x =${x - dip2px(46f)} y = $y")
            return point.apply {
                this.x = x - paddingLeft
                this.y = y - paddingTop
            }
        } else {
            Logger.d("scaleHelper 原始点 x =$x y = $y")
            val scaleX = layout.scale
            val scaleY = layout.scale
            val rect = layout.scaleBounds
            // Takes the point relative to the zoomed canvas origin, divides by the zoom, then
            // removes the padding; e.g. scale 2, scaleBounds.left -100 and x 300 give 200 minus
            // paddingLeft.
            val tempX = x - rect.left
            val tempY = y - rect.top
            Logger.d("scaleHelper 在画布上缩放之后的坐标系的点 x =$tempX y = $tempY")
            point.x = tempX / scaleX - paddingLeft
            point.y = tempY / scaleY - paddingTop
            Logger.d("scaleHelper 变换之后在初始画布坐标系上的点 x =${point.x} y = ${point.y}")
        }
        // Returns the shared point, which the next call overwrites, so callers must copy it first
        // if they need to keep it.
        return point
    }

    /**
     * Reusable result buffer for transformEventPoint.
     */
    val point = PointF()

    /**
     * Reusable result buffer for transformVertexs, filled by MatrixUtils.getVertexPoints.
     */
    val vertexs = FloatArray(8)

    /**
     * 临时矩阵
     */
    val tempMatrix = Matrix()

    /**
     * 变换原始矩阵和原始矩形框到当前画布变换之后的坐标系之后返回各个定点的坐标
     * @param matrix 原始矩阵
     * @param rectF 原始矩形框
     */
    fun transformVertexs(matrix: Matrix, rectF: RectF): FloatArray {
        // With no bound layout, vertexs is returned with whatever the last call left in it.
        val layout = materialScaleLayout ?: return vertexs
        //重置临时矩阵
        tempMatrix.reset()
        //将原始矩阵copy到临时矩阵
        tempMatrix.set(matrix)
        //将临时矩阵平移paddingLeft和paddingTop的距离
        tempMatrix.postTranslate(paddingLeft.toFloat(), paddingTop.toFloat())
        // Only the scale and translation components of scaleMatrix are applied, in the order
        // padding, scale, translate; e.g. x 10 with paddingLeft 100, scale 2 and transX -50 maps
        // to 170.
        if (layout.scaleMatrix.isIdentity) {
            MatrixUtils.getVertexPoints(vertexs, tempMatrix, rectF)
        } else {
            val scaleX = MatrixUtils.getScaleX(layout.scaleMatrix)
            val scaleY = MatrixUtils.getScaleY(layout.scaleMatrix)
            tempMatrix.postScale(scaleX, scaleY)
            val transX = MatrixUtils.getTransX(layout.scaleMatrix)
            val transY = MatrixUtils.getTransY(layout.scaleMatrix)
            tempMatrix.postTranslate(transX, transY)
            MatrixUtils.getVertexPoints(vertexs, tempMatrix, rectF)
        }
        return vertexs
    }

    /**
     * Reports 1 when no layout is bound.
     */
    fun getScale(): Float {
        return materialScaleLayout?.scale ?: 1f
    }

    /**
     * Null when no layout is bound.
     */
    fun getbounds(): RectF? {
        return materialScaleLayout?.bounds
    }

    inner class ScaleGestureListener : ScaleGestureDetector.OnScaleGestureListener {

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            var scaleFactor = detector.scaleFactor
            Logger.d("ScaleHelper TouchEvent onScale scaleFactor = $scaleFactor")
            materialScaleLayout?.let { layout ->
                val scale = layout.scale
                // Acts only if the zoom can still change in the gesture's direction; otherwise the
                // matrix is left as it is.
                if (scaleFactor > 1 && scale < 2 || scaleFactor < 1 && scale > 1) {//仍可放大或缩小
                    // Clamps the factor so the product lands exactly on the limit; e.g. scale 1.8
                    // with factor 1.25 becomes 2/1.8, about 1.11, which gives 2.
                    if (scale * scaleFactor > 2f) {//不能放大超过2倍的范围
                        scaleFactor =  2f / scale//计算放大范围大小
                   }
                    if (scale * scaleFactor < 1f) {//不允许缩小比素材原始大小还要小
                        scaleFactor = 1f / scale
                    }
                    // Zooms about the pinch focus, so the content under the fingers stays in
                    // place.
                    layout.scaleMatrix.postScale(scaleFactor, scaleFactor, detector.focusX, detector.focusY)
                    layout.invalidate()
                    layout.updateScale()
                    elementControllerView.invalidate()
                }
            }
            // Returning true tells the detector the event was consumed, so the next scaleFactor is
            // measured from this event rather than accumulated.
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            Logger.d("ScaleHelper TouchEvent onScaleBegin")
            isScale = true
            startScaleListener.invoke()
            // Returning true lets the detector keep delivering onScale for this gesture.
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            Logger.d("ScaleHelper TouchEvent onScaleEnd")
            //缩放结束之后矫正图片的位置即图片不可越出画布位置
            materialScaleLayout?.apply {
                var dx = 0f
                var dy = 0f
                val bounds = bounds
                val tempRect = childRect
                // An axis is corrected only when the zoomed content is at least as large as
                // childRect on it, and a gapped edge is pulled back; e.g. bounds.left 10 over
                // rect.left 0 gives dx -10. A gap on the right edge overrides one on the left.
                if (bounds.width() >= tempRect.width()) {
                    if (bounds.left > tempRect.left) {
                        dx = -(bounds.left - tempRect.left)
                    }
                    if (bounds.right < tempRect.right) {
                        dx = tempRect.right - bounds.right
                    }
                }
                if (bounds.height() >= tempRect.height()) {
                    if (bounds.top > tempRect.top) {
                        dy = -(bounds.top - tempRect.top)
                    }
                    if (bounds.bottom < tempRect.bottom) {
                        dy = tempRect.bottom - bounds.bottom
                    }
                }
                scaleMatrix.postTranslate(dx, dy)
                invalidate()
                updateScale()
                elementControllerView.invalidate()
            }
            // Cleared before the end listener runs, so the listener sees the gesture as finished.
            this@ScaleHelper.isScale = false

            endScaleListener.invoke()
        }

    }
}
