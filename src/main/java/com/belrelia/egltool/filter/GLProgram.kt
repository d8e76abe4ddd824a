/*
 * Compiles one vertex/fragment shader pair and draws a textured quad with it. onInit links the
 * program and looks up position, inputTextureCoordinate and inputImageTexture. Each draw runs
 * glUseProgram, mOnInitDraw, attribute setup, binding of the input to unit 0, mPreDraw, a
 * four-vertex strip, mAfterDraw and a final unbind. Filters customise a draw only by replacing the
 * three Runnable hooks.
 */
package com.belrelia.egltool.filter

import android.graphics.Bitmap
import android.opengl.GLES20.*
import com.belrelia.egltool.common.GLCommon.loadTexture
import com.belrelia.egltool.gles.GlUtil
import java.nio.FloatBuffer

class GLProgram(
    private val vertexShader: String,
    private val fragmentShader: String
) {

    /**
     * Stays 0 until onInit has created the program.
     */
    var mProgram: Int = 0
        private set
    private var mGLUniformTexture: Int = 0
    private var mGLAttributePosition: Int = 0
    private var mGLAttributeTextureCoordinate: Int = 0
    /**
     * Runs after the main texture is bound, so extra uniforms and texture units can be set here.
     */
    var mPreDraw: Runnable = Runnable { }
    var mAfterDraw: Runnable = Runnable { }
    var mOnInitDraw: Runnable = Runnable { }

    fun onInit() {
        mProgram = GlUtil.createProgram(vertexShader, fragmentShader)
        mGLAttributePosition = glGetAttribLocation(mProgram, "position")
        mGLUniformTexture = glGetUniformLocation(mProgram, "inputImageTexture")
        mGLAttributeTextureCoordinate = glGetAttribLocation(mProgram, "inputTextureCoordinate")
    }

    fun draw(textureId: Int, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        glUseProgram(mProgram)
        onPreDraw(textureId, vertexBuffer, textureBuffer)
        onDraw()
        onDrawAfter()
    }

    fun draw(bitmap: Bitmap, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        glUseProgram(mProgram)
        // A new texture is created from the bitmap on every call and deleted after the draw.
        val textureId = loadTexture(bitmap)
        onPreDraw(textureId, vertexBuffer, textureBuffer)
        onDraw()
        onDrawAfter()
        glDeleteTextures(1, intArrayOf(textureId), 0)
    }

    private fun onPreDraw(textureId: Int, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        // Runs after glUseProgram, so any uniform set by the hook applies to this program.
        mOnInitDraw.run()

        // glVertexAttribPointer reads from the buffer's current position, so it is rewound first;
        // two floats per vertex, tightly packed.
        vertexBuffer.position(0)
        glVertexAttribPointer(mGLAttributePosition, 2, GL_FLOAT, false, 0, vertexBuffer)
        glEnableVertexAttribArray(mGLAttributePosition)

        textureBuffer.position(0)
        glVertexAttribPointer(mGLAttributeTextureCoordinate, 2, GL_FLOAT, false, 0, textureBuffer)
        glEnableVertexAttribArray(mGLAttributeTextureCoordinate)

        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, textureId)
        glUniform1i(mGLUniformTexture, 0)

        mPreDraw.run()
    }

    private fun onDraw() {
        // Four vertices form a two-triangle quad, so each buffer needs at least eight floats.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
        glDisableVertexAttribArray(mGLAttributePosition)
        glDisableVertexAttribArray(mGLAttributeTextureCoordinate)
    }

    private fun onDrawAfter() {
        mAfterDraw.run()
        glBindTexture(GL_TEXTURE_2D, 0)
    }

}
