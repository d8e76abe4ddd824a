/*
 * Reads entries of an android Matrix and maps points and rectangle corners through it. Each call
 * works on fresh arrays, so no state is shared between calls. Hit testing goes the other way and
 * pulls the touch point back through the inverse.
 */
package com.jalvetec.framework.utils

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

object MatrixUtils {

    /**
     * Copies all nine entries on every call, and each getter below picks one of them by index, so
     * reading several values copies the matrix several times.
     */
    private fun values(matrix: Matrix): FloatArray = FloatArray(9).also { matrix.getValues(it) }

    /**
     * When the matrix has rotation or skew, this entry is the scale times the cosine of the angle,
     * not the plain scale factor.
     */
    fun getScaleX(matrix: Matrix): Float = values(matrix)[Matrix.MSCALE_X]

    fun getScaleY(matrix: Matrix): Float = values(matrix)[Matrix.MSCALE_Y]

    fun getTransX(matrix: Matrix): Float = values(matrix)[Matrix.MTRANS_X]

    fun getTransY(matrix: Matrix): Float = values(matrix)[Matrix.MTRANS_Y]

    fun getPointByMatrix(matrix: Matrix, x: Float, y: Float): PointF {
        val pts = floatArrayOf(x, y)
        matrix.mapPoints(pts)
        return PointF(pts[0], pts[1])
    }

    /**
     * Writes where the matrix puts the origin (the left-top corner of the content) into out.
     */
    fun getLeftTopVertex(out: FloatArray, matrix: Matrix) {
        val pts = floatArrayOf(0f, 0f)
        matrix.mapPoints(pts)
        out[0] = pts[0]
        out[1] = pts[1]
    }

    /**
     * Writes the mapped corners of rect into out: left-top, right-top, left-bottom, right-bottom.
     */
    fun getVertexPoints(out: FloatArray, matrix: Matrix, rect: RectF) {
        val pts = floatArrayOf(
            rect.left, rect.top, rect.right, rect.top,
            rect.left, rect.bottom, rect.right, rect.bottom
        )
        matrix.mapPoints(pts)
        // out must hold at least eight floats, or copyInto throws.
        pts.copyInto(out)
    }

    /**
     * Whether (x, y) lies inside rect after the rect is transformed by matrix.
     */
    fun isInRectByMatrixOfPoint(matrix: Matrix, rect: RectF, x: Float, y: Float): Boolean {
        // Mapping the point back into the rect's own space tests the true shape, even when it is
        // rotated. For example, with scale 2 the point (15,15) becomes (7.5,7.5), which is inside
        // (0,0,10,10). A matrix with no inverse, such as one with a zero scale, never reports a
        // hit.
        val inverse = Matrix()
        if (!matrix.invert(inverse)) return false
        val pts = floatArrayOf(x, y)
        inverse.mapPoints(pts)
        return rect.contains(pts[0], pts[1])
    }
}
