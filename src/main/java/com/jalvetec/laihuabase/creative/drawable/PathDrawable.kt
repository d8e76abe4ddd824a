/*
 * Covers a sprite's view box with parallel 45-degree strokes that alternate direction like a
 * scribble, and tracks how far a pen has gone along their joined length. createPaths builds and
 * measures the strokes. setLength then finds the stroke under the pen, keeps its drawn part in
 * mPath, its position in index and the pen position in point. Subclasses draw strokes before index
 * whole plus mPath.
 */
package com.jalvetec.laihuabase.creative.drawable

import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.RectF
import com.jalvetec.laihuabase.creative.renderer.SpriteRenderer
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.svg.SvgPath
import kotlin.math.sqrt

abstract class PathDrawable(sprite: Sprite) : BaseDrawable(sprite), SpriteRenderer.HandDraw {

    private var mLaseLength: Float = 0f
    /**
     * Total stroke length after createPaths; setLength overwrites it with the requested length.
     */
    protected var mPathLength = 0f
    protected var index: Int = -1 //边下标
    protected var mPath = Path() //最后一个边的path
    protected val DEFAULT_PAINT_STROKE = 20f
    protected var mPaths: MutableList<SvgPath> = mutableListOf() //svg路径组
    var mPaint = Paint(Paint.ANTI_ALIAS_FLAG) //设置画笔
    protected var pathMeasure = PathMeasure() //得到path分割对象
    protected var point = FloatArray(2) //对角线连线上的点

    protected open fun createPaths(viewBox: RectF) {
        //根据Viewbox创建svgpaths组
        index = -1
        mPathLength = 0f
        val gap = sqrt(0F + DEFAULT_PAINT_STROKE * DEFAULT_PAINT_STROKE / 2)
        val space = sqrt(0F + DEFAULT_PAINT_STROKE * DEFAULT_PAINT_STROKE * 2)
        val rectF = RectF(
                viewBox.left - gap,
                viewBox.top - gap,
                viewBox.right + gap,
                viewBox.bottom + gap
        )
        var i = 1
        while (true) {
            val sPoint = FloatArray(2)
            val ePoint = FloatArray(2)
            val distance = i * space
            // With a 100x100 view box at the origin, rectF spans -14.14..114.14 (128.28 wide). At
            // i = 5 the distance is 141.4, so the start is (114.14, 13.1) on the right edge and
            // the end is (13.1, 114.14) on the bottom.
            if (distance > rectF.width()) {
                sPoint[0] = rectF.right
                sPoint[1] = distance - rectF.width()
            } else {
                sPoint[0] = distance
                sPoint[1] = rectF.top
            }
            if (distance > rectF.height()) {
                ePoint[0] = distance - rectF.height()
                ePoint[1] = rectF.bottom
            } else {
                ePoint[0] = rectF.left
                ePoint[1] = distance
            }

            val path = Path()
            // Alternating direction makes each stroke begin near where the previous one ended.
            if (i % 2 != 0) {
                path.moveTo(sPoint[0], sPoint[1])
                path.lineTo(ePoint[0], ePoint[1])
            } else {
                path.moveTo(ePoint[0], ePoint[1])
                path.lineTo(sPoint[0], sPoint[1])
            }
            addPath(SvgPath(path, mPaint, null))
            i++
            if (distance > rectF.height() + rectF.width()) {
                break
            }
        }
    }

    protected fun addPath(mSvgPath: SvgPath): Float {
        mPaths.add(mSvgPath)
        pathMeasure.setPath(mSvgPath.path, false)
        mSvgPath.length = pathMeasure.length
        mPathLength += pathMeasure.length
        return pathMeasure.length
    }

    protected fun setLength(length: Float) {

        mPathLength = length
        // Zero returns before the reset, so index, point and mPath keep their previous state.
        if (length == 0f) return
        mPath.reset()
        var curLength = 0f
        var i = 0
        val n = mPaths.size
        while (i < n) {
            val p = mPaths[i]
            val tmpLength = curLength + p.length

            // With stroke lengths 10, 20, 30 and length 25, the walk passes stroke 0 and stops in
            // stroke 1, 15 into it.
            if (length < tmpLength) {
                index = i
                pathMeasure.setPath(mPaths[i].path, false)
                val l = length - curLength
                // 记录分割点
                pathMeasure.getPosTan(l, point, null)
                pathMeasure.getSegment(0f, l, mPath, true)
                mLaseLength = length
                return
            } else if (i == mPaths.size - 1 && mLaseLength < tmpLength) {
                index = i
                pathMeasure.setPath(mPaths[i].path, false)
                pathMeasure.getPosTan(tmpLength - mLaseLength, point, null)
                pathMeasure.getSegment(
                        0f,
                        length - curLength,
                        mPath,
                        true
                )
                mLaseLength = length
                return
            }
            curLength = tmpLength
            i++
        }
    }

    override fun updatePoint(point: PointF) {

        val viewbox = sprite.localData.viewbox

        if(progress < 1) {
            // point is in view box coordinates, so the origin is subtracted to give a sprite-local
            // position.
            point.x = this.point[0] - viewbox.left
            point.y = this.point[1] - viewbox.top
        } else {
            point.x = viewbox.width() / 2
            point.y = viewbox.height() / 2
        }
    }

}
