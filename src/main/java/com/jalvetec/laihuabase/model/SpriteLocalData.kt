/*
 * Holds one sprite's drawing state: source SVG text, parsed SVG and paths, cached bitmap, Lottie
 * composition, transform matrix and scale/rotation values, plus editing flags. Only viewbox and
 * endTime lack the transient marker.
 */
package com.jalvetec.laihuabase.model

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import com.airbnb.lottie.LottieComposition
import com.jalvetec.androidsvg.SVG
import com.jalvetec.laihuabase.svg.SvgPath
import java.io.Serializable

/**
 * Data class equality and copy() cover every constructor field, transient or not. copy() shares
 * the same RectF, Matrix, list and Bitmap objects.
 */
data class SpriteLocalData(
    @Transient var svgSource: String? = null,  //svg源文件

    var viewbox: RectF = RectF(),  //Svg动画的画布大小与位置，包括宽高与起点位置

    @Transient var matrix: Matrix = Matrix(), //sprite的偏移，缩放变化，旋转变化矩阵

    @Transient var lottieComposition: LottieComposition = LottieComposition(),

    @Transient var svg: SVG? = null,

    @Transient var svgViewPort: RectF = RectF(), //原始svg画布的宽高与其实位置

    @Transient var svgBitmap: Bitmap? = null,

    @Transient var paths: ArrayList<SvgPath> = arrayListOf(),  //将svg文件解析为path之后存储其中

    @Transient var scaleX: Float = 1f,  //x扩展比例

    @Transient var scaleY: Float = 1f,  //y扩展比例

    @Transient var rotate: Float = 0f,  // 旋转角度(整体旋转)

    @Transient var isSelect: Boolean = false,  //sprite是否被选中

    @Transient var isDelete: Boolean = false,  //sprite是否被删除

    @Transient var ratio: Float = 1f,  //ssvg画布与canvas画布大小比例

    var endTime: Float = 0f, //sprite消失的时间

    @Transient var showReplaceBtn: Boolean = true,  //展示替换按钮

    @Transient var textDrawTime: Float = 0.5f,  //文字动画绘制时间

    @Transient var isFirstAdd: Boolean = true, //是否第一次添加

    @Transient var fillContent: FillContent? = null //动画填充
) : Serializable {
    override fun toString(): String {
        // Values are joined with no separators, so scaleX 1.0 and scaleY 2.0 print as "1.02.0".
        // Paths, flags and source data are left out.
        return "$viewbox$matrix$scaleX$scaleY$rotate$endTime${svgViewPort}$textDrawTime"

    }

}
