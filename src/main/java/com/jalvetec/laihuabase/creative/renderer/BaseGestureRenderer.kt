/*
 * Turns a path point into the spot where a hand image is drawn: map it through the optional
 * matrix, then subtract the fixed offsets.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Matrix
import android.graphics.PointF

abstract class BaseGestureRenderer(private val offsetX: Float, private val offsetY: Float) : IGestureRenderer {

    private val tempPoints = FloatArray(2)

    private val resultPointF = PointF()

    protected fun getDrawPoint(point: PointF, pointMatrix: Matrix?): PointF {
        if (pointMatrix != null) {
            pointMatrix.mapPoints(tempPoints, floatArrayOf(point.x, point.y))
        } else {
            tempPoints[0] = point.x
            tempPoints[1] = point.y
        }
        resultPointF.x = tempPoints[0] - offsetX
        resultPointF.y = tempPoints[1] - offsetY
        // Returns the shared resultPointF, which the next call overwrites.
        return resultPointF
    }
}
