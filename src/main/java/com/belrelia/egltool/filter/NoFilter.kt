/*
 * Draws the input texture unchanged using the common no-filter vertex and fragment shaders. It
 * sets no hooks or extra uniforms, and ignores size changes. onInit compiles the program, and
 * onDestroy deletes it.
 */
package com.belrelia.egltool.filter

import android.opengl.GLES20
import com.belrelia.egltool.common.GLCommon.NO_FILTER_FRAGMENT_SHADER
import com.belrelia.egltool.common.GLCommon.NO_FILTER_VERTEX_SHADER
import java.nio.FloatBuffer

class NoFilter : FilterProgram {


    private val mGLProgram = GLProgram(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER)

    override fun onInputSizeChange(width: Int, height: Int) {
    }

    override fun onInit() {
        mGLProgram.onInit()
    }

    override fun draw(textureId: Int, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        mGLProgram.draw(textureId, vertexBuffer, textureBuffer)
    }

    override fun onDestroy() {
        GLES20.glDeleteProgram(mGLProgram.mProgram)
    }
}
