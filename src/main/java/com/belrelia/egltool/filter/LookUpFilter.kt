package com.belrelia.egltool.filter

import android.content.Context
import android.opengl.GLES20.*
import com.belrelia.egltool.common.GLCommon.NO_FILTER_VERTEX_SHADER
import com.belrelia.egltool.common.GLCommon.loadTexture
import java.nio.FloatBuffer

/**
 * Colour grading through a lookup table: the asset at [lookupPath] is a 512x512 image of 8x8
 * tiles, one 64x64 red/green tile per blue level.
 */
class LookUpFilter(private val context: Context, private val lookupPath: String) : FilterProgram {
    private val mGLProgram = GLProgram(NO_FILTER_VERTEX_SHADER, LOOKUP_FRAGMENT_SHADER)
    private var lookupTexture = -1
    private var lookupLocation = -1

    override fun onInit() {
        mGLProgram.onInit()
        lookupLocation = glGetUniformLocation(mGLProgram.mProgram, "inputImageTexture2")
        mGLProgram.mOnInitDraw = Runnable {
            lookupTexture = loadTexture(context, lookupPath)
            mGLProgram.mOnInitDraw = Runnable { }
        }
        mGLProgram.mPreDraw = Runnable {
            if (lookupTexture != -1) {
                glActiveTexture(GL_TEXTURE3)
                glBindTexture(GL_TEXTURE_2D, lookupTexture)
                glUniform1i(lookupLocation, 3)
            }
        }
        mGLProgram.mAfterDraw = Runnable {
            glActiveTexture(GL_TEXTURE3)
            glBindTexture(GL_TEXTURE_2D, 0)
            glActiveTexture(GL_TEXTURE0)
        }
    }

    override fun onInputSizeChange(width: Int, height: Int) {
    }

    override fun draw(textureId: Int, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        mGLProgram.draw(textureId, vertexBuffer, textureBuffer)
    }

    override fun onDestroy() {
        glDeleteProgram(mGLProgram.mProgram)
        if (lookupTexture != -1) glDeleteTextures(1, intArrayOf(lookupTexture), 0)
        lookupTexture = -1
    }

    private companion object {
        const val LOOKUP_FRAGMENT_SHADER = """precision mediump float;
varying highp vec2 textureCoordinate;
uniform sampler2D inputImageTexture;
uniform sampler2D inputImageTexture2;
void main() {
    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);
    highp float blue = color.b * 63.0;
    highp vec2 quad1 = vec2(floor(floor(blue) - floor(floor(blue) / 8.0) * 8.0), floor(floor(blue) / 8.0));
    highp vec2 quad2 = vec2(floor(ceil(blue) - floor(ceil(blue) / 8.0) * 8.0), floor(ceil(blue) / 8.0));
    highp vec2 offset = vec2(0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.r, 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.g);
    highp vec4 color1 = texture2D(inputImageTexture2, quad1 * 0.125 + offset);
    highp vec4 color2 = texture2D(inputImageTexture2, quad2 * 0.125 + offset);
    gl_FragColor = vec4(mix(color1, color2, fract(blue)).rgb, color.a);
}"""
    }
}
