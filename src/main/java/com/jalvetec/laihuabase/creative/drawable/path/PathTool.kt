/*
 * Covers a sprite's viewBox with parallel diagonal line paths that zigzag back and forth, and
 * tracks how far along them the drawing has got. setUp builds the lines and adds their lengths
 * into mPathLength. setLength finds the sub-path that a given length falls in, copies its drawn
 * part into mPath and stores the tip position in point. index marks the partly drawn sub-path; all
 * sub-paths before it are complete.
 */
package com.jalvetec.laihuabase.creative.drawable.path

import android.graphics.Paint
import android.graphics.PathMeasure
import android.graphics.RectF

import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.svg.SvgPath

import kotlin.math.sqrt

class PathTool(val sprite: Sprite) : Path {

    protected var index = -1 // 当前正在绘制的path索引
    protected var mPath = android.graphics.Path()
    protected val DEFAULT_PAINT_STROKE = 20f //默认画笔粗细
    protected var mPaths = mutableListOf<SvgPath>() //所有的path
    /**
     * Length given to the previous setLength call.
     */
    private var mLaseLength = 0f
    var mPaint = Paint(Paint.ANTI_ALIAS_FLAG) //画笔
    protected var mPathLength = 0f //需要绘制的路径总长度
    override fun getLength() = mPathLength
    protected var pathMeasure = PathMeasure()
    protected var point = FloatArray(2)

    override fun setUp() {
        index = -1
        mPathLength = 0f
        val viewbox = sprite.localData.viewbox
        //斜向多边形边的边长
        val yHeight = sqrt((DEFAULT_PAINT_STROKE * DEFAULT_PAINT_STROKE / 2).toDouble()).toFloat()
        val xHeight = sqrt((DEFAULT_PAINT_STROKE * DEFAULT_PAINT_STROKE * 2).toDouble()).toFloat()

        // Widens the view rectangle by yHeight on each side so the strokes reach past its edges.
        val Vright = viewbox.right + yHeight
        val Vleft = viewbox.left - yHeight
        val Vtop = viewbox.top - yHeight
        val Vbottom = viewbox.bottom + yHeight

        //这是view的范围矩形
        val Vrect = RectF(Vleft, Vtop, Vright, Vbottom)
        var i = 1
        var rightHaveY = 0f
        while (true) {
            val left = FloatArray(2)
            val right = FloatArray(2)
            // A line starts on the top edge at x = rightHaveY, or on the right edge once that
            // passes the width. It ends on the left edge at y = rightHaveY, or on the bottom edge
            // once that passes the height.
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
            // Odd lines run one way and even lines the other, so one line's end is next to the
            // next line's start.
            if (i % 2 != 0) {
                path.moveTo(left[0], left[1])
                path.lineTo(right[0], right[1])
            } else {
                path.moveTo(right[0], right[1])
                path.lineTo(left[0], left[1])
            }
            addPath(SvgPath(path, mPaint, null))
            if (rightHaveY > Vrect.height() + Vrect.width()) {
                break
            }
            i++
        }
    }

    /**
     * Stores each sub-path's measured length on its SvgPath, so setLength can walk the sub-paths
     * without measuring them again.
     */
    protected fun addPath(mSvgPath: SvgPath): Float {
        mPaths.add(mSvgPath)
        pathMeasure.setPath(mSvgPath.path, false)
        mSvgPath.length = pathMeasure.length
        mPathLength += pathMeasure.length
        return pathMeasure.length
    }

    /**
     * Saves the requested length as mPathLength. Zero returns early and leaves mPath as it was.
     * Example: sub-paths of 50 and 50 with length 70 select index 1 and draw its first 20.
     */
    protected fun setLength(length: Float) {
        mPathLength = length
        if (length == 0f) {
            return
        }
        mPath.reset()
        var totalLength = 0f
        for (i in mPaths.indices) {
            totalLength += mPaths[i].length
            if (length < totalLength) {
                index = i
                //设置第i个子path
                pathMeasure.setPath(mPaths[i].path, false)
                //计算相应的长度
                val stop = length - (totalLength - mPaths[i].length)
                pathMeasure.getPosTan(stop, point, null)
                pathMeasure.getSegment(
                    0f, stop, mPath, true
                )
                mLaseLength = length
                break
            } else if (i == mPaths.size - 1 && mLaseLength < totalLength) {
                index = i
                pathMeasure.setPath(mPaths[i].path, false)
                pathMeasure.getPosTan(totalLength - mLaseLength, point, null)
                pathMeasure.getSegment(
                    0f,
                    length - (totalLength - mPaths[i].length),
                    mPath,
                    true
                )
                mLaseLength = length
                break
            }
        }
    }
}
