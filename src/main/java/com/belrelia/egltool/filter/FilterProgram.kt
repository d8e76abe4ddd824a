/*
 * Lifecycle every filter follows: onInit with a current GL context, size updates, draws, then
 * onDestroy.
 */
package com.belrelia.egltool.filter

import java.nio.FloatBuffer

interface FilterProgram {
    /**
     * 初始化OpenGL着色器程序
     */
    fun onInit()

    /**
     * 绑定输入纹理尺寸
     */
    fun onInputSizeChange(width: Int, height: Int)

    /**
     * 绘制输入纹理
     */
    fun draw(textureId: Int, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer)

    /**
     * 销毁OpenGL着色器程序
     */
    fun onDestroy()

}
