/*
 * Draws a hand holding a pen that follows a text box: three regions cut once from a scaled hand
 * drawable each get their own Matrix, and draw() tilts the palm and pen one small step per frame
 * while the arm is only moved. The canvas first takes the box's matrix with its scale divided out,
 * so the hand keeps a fixed size as the box zooms.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF

import com.android.laihuabase.R
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr

class TextGestureRender(offsetX: Float, offsetY: Float) : BaseGestureRenderer(offsetX, offsetY) {

    private val plamMatrix = Matrix()
    private val penMatrix = Matrix()
    private var armMatrix = Matrix()
    /**
     * Per-frame step for degress, and also the rotation applied to the palm and pen.
     */
    private val degressSept = 1.6f //速度
    private var degress = 0f
    /**
     * degress climbs 1.6, 3.2, 4.8, 6.4, passes this limit and reverses, then falls until it goes
     * below 0.
     */
    private val maxDegress = 6f

    /**
     * Scales the drawable and all offsets; e.g. at 2f the pen crop is 280 by 300 pixels.
     */
    private val scaleRadio =
            if (SceneEntitySetMgr.isVertical()) 2.5f else 2f
    private var reversal = false
    private val penBitmap: Bitmap
    private val plamBitmap: Bitmap
    private val armBitmap: Bitmap

    val plamX = if (SceneEntitySetMgr.isVertical()) -100f else -50f
    val penY = 84.3f
    val armX = if (SceneEntitySetMgr.isVertical()) 100f else 117f
    val armY = if (SceneEntitySetMgr.isVertical()) 300f else 315f
    val penX = if (SceneEntitySetMgr.isVertical()) 32f else 25f

    private val plamPoint = PointF(plamX,plamX)
    private val penPoint = PointF(penX * scaleRadio, penY * scaleRadio)
    private val armPoint = PointF(armX * scaleRadio, armY * scaleRadio)

    val TAG: String = this.javaClass.simpleName

    /**
     * createBitmap throws if a crop rectangle falls outside tempBitmap.
     */
    init {
        val handBitmap = BitmapFactory.decodeResource(ViewUtils.getResources(), R.drawable.resource_pen_hand)

        //画双手
        val tempBitmap = ImageUtils.scale(handBitmap, scaleRadio, scaleRadio, true)
        //笔
        penBitmap = Bitmap.createBitmap(tempBitmap, (266 * scaleRadio).toInt(), 0, (140 * scaleRadio).toInt(), (150 * scaleRadio).toInt())
        //可见手
        plamBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, (266 * scaleRadio).toInt(), (385 * scaleRadio).toInt())
        //手
        armBitmap = Bitmap.createBitmap(tempBitmap, (408 * scaleRadio).toInt(), 0, (254 * scaleRadio).toInt(), (355 * scaleRadio).toInt())

        plamMatrix.setTranslate(plamPoint.x, plamPoint.y)
        penMatrix.setTranslate(penPoint.x, penPoint.y)
        armMatrix.setTranslate(armPoint.x, armPoint.y)
    }

    override fun draw(canvas: Canvas, point: PointF, pointMatrix: Matrix) {
        canvas.save()
        //生成一个特殊的 matrix 保证绘制不会缩放
        canvas.concat(getTextMatrix(pointMatrix))

        //获取添加上文本框的变换后的位置点，使手可以跟随文字移动
        val drawPoint = this.getDrawPoint(point, null)

        //左右摇摆曲线

        if (reversal) {
            degress -= degressSept
        } else {
            degress += degressSept
        }

        if (degress > maxDegress) {
            reversal = true
        } else if (degress < 0) {
            reversal = false
        }

        // Palm and pen rotate one step about a shared pivot; the re-translation below discards it,
        // so the tilt never accumulates.
        if (reversal) {
            plamMatrix.preRotate(-degressSept, armBitmap.width * 0.75f, plamBitmap.height * 0.95f)
            penMatrix.preRotate(-degressSept, armBitmap.width * 0.75f, plamBitmap.height * 0.95f)
        } else {
            plamMatrix.preRotate(degressSept, armBitmap.width * 0.75f, plamBitmap.height * 0.95f)
            penMatrix.preRotate(degressSept, armBitmap.width * 0.75f, plamBitmap.height * 0.95f)
        }

        //调整手的位置
        canvas.drawBitmap(plamBitmap, plamMatrix, null)
        canvas.drawBitmap(penBitmap, penMatrix, null)
        canvas.drawBitmap(armBitmap, armMatrix, null)

        // These translations are what the next draw renders; the first draw uses the init offsets.
        plamMatrix.setTranslate(drawPoint.x + plamPoint.x, drawPoint.y + plamPoint.y)
        armMatrix.setTranslate(drawPoint.x + armPoint.x, drawPoint.y + armPoint.y)
        penMatrix.setTranslate(drawPoint.x + penPoint.x, drawPoint.y + penPoint.y)

        canvas.restore()
    }


    private val textMatrix = Matrix()

    /**
     * Pre-scales a copy of the box matrix by the inverse of its extracted scale, e.g. 2x becomes
     * 0.5, keeping position and rotation but not size; the shared textMatrix is returned.
     */
    private fun getTextMatrix(originMatrix: Matrix): Matrix {
        val scaleXY = extractMatrixScale(originMatrix)
        textMatrix.set(originMatrix)
        //第一次调整是为了，防止在文本框处于缩放状态时候，文本的位置发生变化。没有缩放时，这一步不起实际作用
        // 调整scale ,让text 不跟随文本框放大和缩小
        val scale = 1f
        textMatrix.preScale(scale / scaleXY.first, scale / scaleXY.second)

        return textMatrix
    }
}
