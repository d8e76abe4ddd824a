package com.belrelia.egltool.common

import android.opengl.GLES20

/** Two frame buffers with a texture each, for drawing passes that read the other's output. */
class GLFrameHelper {
    private var frameBuffers: IntArray? = null
    private var textures: IntArray? = null

    fun getFrameBuffers(): IntArray? = frameBuffers

    fun getTextures(): IntArray? = textures

    fun initFrameBuffer(width: Int, height: Int) {
        destroyFrameBuffers()
        val buffers = IntArray(2)
        val ids = IntArray(2)
        GLES20.glGenFramebuffers(2, buffers, 0)
        GLES20.glGenTextures(2, ids, 0)
        for (texture in ids) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
            )
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        frameBuffers = buffers
        textures = ids
    }

    fun destroyFrameBuffers() {
        textures?.let { GLES20.glDeleteTextures(it.size, it, 0) }
        frameBuffers?.let { GLES20.glDeleteFramebuffers(it.size, it, 0) }
        textures = null
        frameBuffers = null
    }
}
