/*
 * Implementations draw at a point under a matrix. extractMatrixScale gives that matrix's per-axis
 * scale with rotation removed, for implementations to use.
 */
package com.jalvetec.laihuabase.creative.renderer

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import kotlin.math.sqrt

/**
 * Draws the hand that follows an element's drawing point.
 */
interface IGestureRenderer {

    fun draw(canvas: Canvas, point: PointF, pointMatrix: Matrix)

    /**
     * 矩阵在x、y方向上的缩放（去掉旋转）
     */
    fun extractMatrixScale(matrix: Matrix): Pair<Float, Float> {
        val values = FloatArray(9)
        matrix.getValues(values)
        // Each axis scale is the length of its matrix column: a 90° rotation with scale 2 has
        // MSCALE_X 0 and MSKEW_Y 2, which gives scaleX 2.
        val scaleX = sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y])
        val scaleY = sqrt(values[Matrix.MSCALE_Y] * values[Matrix.MSCALE_Y] + values[Matrix.MSKEW_X] * values[Matrix.MSKEW_X])
        return Pair(scaleX, scaleY)
    }
}
