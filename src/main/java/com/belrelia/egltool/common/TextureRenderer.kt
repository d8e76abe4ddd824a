package com.belrelia.egltool.common

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.Matrix
import android.view.Surface
import com.belrelia.egltool.common.shader.Shader
import com.belrelia.egltool.gles.GlUtil

/**
 * Owns an external texture and the Surface a decoder renders into; draws the latest image with
 * [shader] into the current EGL surface. Create and use it on the thread whose context is current.
 */
class TextureRenderer(private val shader: Shader) {
    private val frameLock = Object()
    private var frameAvailable = false
    private val stMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)
    private var program = 0
    private var textureId = 0
    private var surfaceTexture: SurfaceTexture? = null
    private var surface: Surface? = null

    fun getSurface(): Surface {
        surface?.let { return it }
        program = GlUtil.createProgram(shader.VERTEX_SHADER, shader.FRAGMENT_SHADER)
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        textureId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        val texture = SurfaceTexture(textureId)
        texture.setOnFrameAvailableListener {
            synchronized(frameLock) {
                frameAvailable = true
                frameLock.notifyAll()
            }
        }
        surfaceTexture = texture
        return Surface(texture).also { surface = it }
    }

    /** Waits (up to a few seconds) for the decoder's next image and latches it into the texture. */
    fun awaitNewImg() {
        synchronized(frameLock) {
            val deadline = System.currentTimeMillis() + TIMEOUT_MS
            while (!frameAvailable) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) throw RuntimeException("frame wait timed out")
                frameLock.wait(left)
            }
            frameAvailable = false
        }
        surfaceTexture!!.updateTexImage()
    }

    /** Draws the latest image; [invert] flips it vertically, so that glReadPixels reads it top row first. */
    fun draw(invert: Boolean) {
        surfaceTexture!!.getTransformMatrix(stMatrix)
        Matrix.setIdentityM(mvpMatrix, 0)
        if (invert) Matrix.scaleM(mvpMatrix, 0, 1f, -1f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glUseProgram(program)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val coordinate = GLES20.glGetAttribLocation(program, "aTextureCoord")
        GLCommon.fullVertexBuffer.position(0)
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, GLCommon.fullVertexBuffer)
        GLES20.glEnableVertexAttribArray(position)
        GLCommon.fullTextureBuffer.position(0)
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 8, GLCommon.fullTextureBuffer)
        GLES20.glEnableVertexAttribArray(coordinate)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uSTMatrix"), 1, false, stMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(coordinate)
        GLES20.glFinish()
    }

    fun release() {
        surface?.release()
        surfaceTexture?.release()
        if (program != 0) GLES20.glDeleteProgram(program)
        if (textureId != 0) GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        surface = null
        surfaceTexture = null
        program = 0
        textureId = 0
    }

    private companion object {
        const val TIMEOUT_MS = 2500L
    }
}
