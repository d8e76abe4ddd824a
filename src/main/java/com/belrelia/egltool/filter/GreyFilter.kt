/*
 * Draws the input through the grey fragment shader with no uniforms, textures or hooks of its own.
 * The shader source is read from raw resources at construction and compiled in onInit. Size
 * changes are ignored, and onDestroy deletes only the program.
 */
package com.belrelia.egltool.filter

import android.content.Context
import android.opengl.GLES20
import com.belrelia.egltool.common.GLCommon.NO_FILTER_VERTEX_SHADER
import com.belrelia.egltool.common.GLCommon.readShaderFromRawResource
import java.nio.FloatBuffer
import linx.com.egltool.R

class GreyFilter(context: Context) : FilterProgram {

    private val mGLProgram = GLProgram(NO_FILTER_VERTEX_SHADER, readShaderFromRawResource(context, R.raw.grey))

    override fun onInit() {
        mGLProgram.onInit()
    }

    override fun onInputSizeChange(width: Int, height: Int) {
    }

    override fun draw(textureId: Int, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        mGLProgram.draw(textureId, vertexBuffer, textureBuffer)
    }

    override fun onDestroy() {
        GLES20.glDeleteProgram(mGLProgram.mProgram)
    }
}
