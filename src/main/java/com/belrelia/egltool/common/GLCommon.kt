package com.belrelia.egltool.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLUtils
import com.belrelia.egltool.gles.GlUtil
import com.belrelia.egltool.gles.Texture2dProgram
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object GLCommon {
    /** A full-viewport quad as a triangle strip, two floats a vertex. */
    @JvmField
    val fullVertexBuffer = floatBuffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    @JvmField
    val fullTextureBuffer = floatBuffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)
    /** Texture coordinates that show a texture loaded from a Bitmap (top row first) upright. */
    @JvmField
    val flipVerticalTextureBuffer = floatBuffer(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)

    const val NO_FILTER_VERTEX_SHADER = """attribute vec4 position;
attribute vec4 inputTextureCoordinate;
varying vec2 textureCoordinate;
void main() {
    gl_Position = position;
    textureCoordinate = inputTextureCoordinate.xy;
}"""
    const val NO_FILTER_FRAGMENT_SHADER = """precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
void main() {
    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);
}"""

    fun floatBuffer(vararg values: Float): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values)
            position(0)
        }

    /** Uploads [bitmap] into a new texture and returns its id. */
    fun loadTexture(bitmap: Bitmap): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
        return textures[0]
    }

    /** Uploads [bitmap] into the existing texture [textureId]. */
    fun loadTexture(bitmap: Bitmap, textureId: Int) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
    }

    /** Loads the image at [assetPath] of the app's assets into a new texture. */
    fun loadTexture(context: Context, assetPath: String): Int {
        val bitmap = context.assets.open(assetPath).use { BitmapFactory.decodeStream(it) }
        return loadTexture(bitmap).also { bitmap.recycle() }
    }

    fun readShaderFromRawResource(context: Context, resourceId: Int): String =
        context.resources.openRawResource(resourceId).bufferedReader().use { it.readText() }
}

fun draw(
    program: Texture2dProgram, mvpMatrix: FloatArray, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer,
    textureId: Int, texMatrix: FloatArray
) = program.draw(mvpMatrix, vertexBuffer, texMatrix, textureBuffer, textureId)

fun draw(
    program: Texture2dProgram, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer, textureId: Int,
    mvpMatrix: FloatArray
) = program.draw(mvpMatrix, vertexBuffer, GlUtil.IDENTITY_MATRIX, textureBuffer, textureId)
