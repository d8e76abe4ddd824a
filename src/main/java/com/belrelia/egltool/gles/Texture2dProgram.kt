package com.belrelia.egltool.gles

import android.opengl.GLES11Ext
import android.opengl.GLES20
import java.nio.FloatBuffer

/** A program that draws one texture (2D or external OES) as a triangle strip of four vertices. */
class Texture2dProgram(private val programType: ProgramType) {
    enum class ProgramType { TEXTURE_2D, TEXTURE_EXT }

    private val textureTarget =
        if (programType == ProgramType.TEXTURE_EXT) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D
    private var programHandle = GlUtil.createProgram(
        VERTEX_SHADER,
        if (programType == ProgramType.TEXTURE_EXT) FRAGMENT_SHADER_EXT else FRAGMENT_SHADER_2D
    )
    private val mvpMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix")
    private val texMatrixLoc = GLES20.glGetUniformLocation(programHandle, "uTexMatrix")
    private val positionLoc = GLES20.glGetAttribLocation(programHandle, "aPosition")
    private val textureCoordLoc = GLES20.glGetAttribLocation(programHandle, "aTextureCoord")

    fun release() {
        GLES20.glDeleteProgram(programHandle)
        programHandle = -1
    }

    /** Draws [textureId] with two floats a vertex in both buffers. */
    fun draw(
        mvpMatrix: FloatArray, vertexBuffer: FloatBuffer, texMatrix: FloatArray, texBuffer: FloatBuffer, textureId: Int
    ) {
        GLES20.glUseProgram(programHandle)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(textureTarget, textureId)
        GLES20.glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0)
        GLES20.glUniformMatrix4fv(texMatrixLoc, 1, false, texMatrix, 0)
        vertexBuffer.position(0)
        GLES20.glEnableVertexAttribArray(positionLoc)
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, vertexBuffer)
        texBuffer.position(0)
        GLES20.glEnableVertexAttribArray(textureCoordLoc)
        GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, texBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(positionLoc)
        GLES20.glDisableVertexAttribArray(textureCoordLoc)
        GLES20.glBindTexture(textureTarget, 0)
        GLES20.glUseProgram(0)
    }

    private companion object {
        const val VERTEX_SHADER = """uniform mat4 uMVPMatrix;
uniform mat4 uTexMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;
void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = (uTexMatrix * aTextureCoord).xy;
}"""
        const val FRAGMENT_SHADER_2D = """precision mediump float;
varying vec2 vTextureCoord;
uniform sampler2D sTexture;
void main() {
    gl_FragColor = texture2D(sTexture, vTextureCoord);
}"""
        const val FRAGMENT_SHADER_EXT = """#extension GL_OES_EGL_image_external : require
precision mediump float;
varying vec2 vTextureCoord;
uniform samplerExternalOES sTexture;
void main() {
    gl_FragColor = texture2D(sTexture, vTextureCoord);
}"""
    }
}
