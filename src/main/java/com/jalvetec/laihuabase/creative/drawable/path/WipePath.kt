/*
 * Builds the same diagonal zigzag of lines over a sprite's viewBox and draws the first part of
 * them as thick strokes, so a wipe uncovers the sprite in step with progress. drawPath(canvas,
 * progress) turns progress into a length along all the lines. setLength finds the line where that
 * length ends and cuts its drawn part into clipPath, and the earlier lines are drawn whole. The
 * tip position found by that cut is what updatePoint gives to the hand.
 */
package com.jalvetec.laihuabase.creative.drawable.path

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.RectF

import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite

import kotlin.math.sqrt

class WipePath(val sprite: Sprite) : AbsPath, SpriteRenderer.HandDraw {

    private var mLaseLength = 0f //已经绘制的总长度
    private var totalPathLength = 0f //需要绘制的所有路径的总长度
    private var pathMeasure = PathMeasure() //贝塞尔路径工具类
    private val DEFAULT_PAINT_STROKE = 20f //默认画笔粗细
    var paint = Paint(Paint.ANTI_ALIAS_FLAG) //画笔
    private var paths = mutableListOf<PathItem>() //所有的path
    private val viewBox = sprite.localData.viewbox
    private var clipPath = android.graphics.Path()

    private var index = -1

    /**
     * setup runs here, before the point field declared later gets its value, so setup must not use
     * point.
     */
    init {
        setup()
    }

    private var point = FloatArray(2)

    fun setup() {
        // Stroke 23 is wider than the 20 gap between neighbouring lines, so adjacent bands overlap
        // and leave no uncovered strips.
        paint.strokeWidth = DEFAULT_PAINT_STROKE + 3
        paint.alpha = 255
        paint.style = Paint.Style.STROKE

        //斜向多边形边的边长
        val yHeight = sqrt((DEFAULT_PAINT_STROKE * DEFAULT_PAINT_STROKE / 2).toDouble()).toFloat()
        val xHeight = sqrt((DEFAULT_PAINT_STROKE * DEFAULT_PAINT_STROKE * 2).toDouble()).toFloat()

        val Vright = viewBox.right + yHeight
        val Vleft = viewBox.left - yHeight
        val Vtop = viewBox.top - yHeight
        val Vbottom = viewBox.bottom + yHeight

        //这是view的范围矩形
        val Vrect = RectF(Vleft, Vtop, Vright, Vbottom)
        var i = 1
        var rightHaveY = 0f
        // Same end points and stopping rule as PathTool.setUp; a 100 by 100 viewBox gives 10
        // lines.
        while (true) {
            val left = FloatArray(2)
            val right = FloatArray(2)
            rightHaveY = i * xHeight
            if (rightHaveY > Vrect.width()) {
                left[0] = Vright
                left[1] = rightHaveY - Vrect.width()
            } else {
                left[0] = rightHaveY
                left[1] = Vtop
            }
            if (rightHaveY > Vrect.height()) {
                right[0] = rightHaveY - Vrect.height()
                right[1] = Vbottom
            } else {
                right[0] = Vleft
                right[1] = rightHaveY
            }
            val path = android.graphics.Path()
            // Alternating the direction keeps the end of one line next to the start of the next.
            if (i % 2 != 0) {

                path.moveTo(left[0], left[1])
                path.lineTo(right[0], right[1])


            } else {

                path.moveTo(right[0], right[1])
                path.lineTo(left[0], left[1])
            }
            addPath(path)
            if (rightHaveY > Vrect.height() + Vrect.width()) {
                break
            }
            i++
        }
    }

    /**
     * Measures each line once and keeps its length in a PathItem.
     */
    private fun addPath(path: android.graphics.Path): Float {
        pathMeasure.setPath(path, false)
        paths.add(PathItem(path, pathMeasure.length))
        totalPathLength += pathMeasure.length
        return pathMeasure.length
    }

    override val length: Float
        get() = totalPathLength

    fun reset() {
    }

    /**
     * Progress 0.5 with a total length of 1000 draws up to length 500.
     */
    fun drawPath(canvas: Canvas, progress: Float) {
        setLength(length * progress)
        drawPath(canvas)
    }

    /**
     * Lines before index are drawn whole and the partial line is clipPath. With index -1, only
     * clipPath is drawn.
     */
    private fun drawPath(c: Canvas) {
        c.drawColor(Color.TRANSPARENT)
        for (i in index - 1 downTo 0) c.drawPath(paths[i].path, paint)
        c.drawPath(clipPath, paint)
    }

    private fun setLength(length: Float) {
        // Zero length returns early and keeps the previous clipPath and index.
        if (length == 0f) return
        clipPath.reset()
        var totalLength = 0f
        val size = paths.size
        for (i in 0 until size) {
            totalLength += paths[i].length
            if (length < totalLength) {
                index = i
                //设置第i个子path
                pathMeasure.setPath(paths[i].path, false)
                //计算相应的长度
                val stop = length - (totalLength - paths[i].length)
                // point gets the position at the cut, which is the tip that updatePoint reports
                // later.
                pathMeasure.getPosTan(stop, point, null)
                pathMeasure.getSegment(0f, stop, clipPath, true)
                mLaseLength = length
                return
            } else if (i == paths.size - 1) {
                index = i
                pathMeasure.setPath(paths[i].path, false)
                if (mLaseLength < totalLength) pathMeasure.getPosTan(totalLength - mLaseLength, point, null)
                pathMeasure.getSegment(0f, length - (totalLength - paths[i].length), clipPath, true)
                mLaseLength = length
                return
            }
        }
    }

    /**
     * Copies the tip found by the last setLength. Before any non-zero length it is 0,0.
     */
    override fun updatePoint(point: PointF) {
        point.x = this.point[0]
        point.y = this.point[1]
    }

    /**
     * A line path together with its measured length.
     */
    class PathItem(val path: android.graphics.Path, val length: Float = 0f)

}
