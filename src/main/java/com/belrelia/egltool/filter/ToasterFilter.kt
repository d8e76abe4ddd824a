/*
 * Applies a shader colour filter to a source texture, using five extra images as sampler inputs.
 * The constructor builds a GLProgram from a raw-resource fragment shader. onInit must run with the
 * GL context current: it looks up the sampler uniforms and installs three hooks on the program, a
 * one-time texture loader, a pre-draw binder and an after-draw unbinder. draw delegates to the
 * program, and onDestroy releases the program and the textures.
 */
package com.belrelia.egltool.filter

import android.content.Context
import android.opengl.GLES20
import com.belrelia.egltool.common.GLCommon
import java.nio.FloatBuffer
import linx.com.egltool.R

class ToasterFilter(val context: Context) : FilterProgram {

    private val mGLProgram : GLProgram
    /**
     * Texture ids for the five images are -1 until they are loaded and again after onDestroy; slot
     * i pairs with slot i of the uniform locations.
     */
    private val inputTextureHandles = intArrayOf(-1, -1, -1, -1, -1)
    private val inputTextureUniformLocations = intArrayOf(-1, -1, -1, -1, -1)
    private var mGLStrengthLocation = 0
    init {
        val vertexShader = GLCommon.NO_FILTER_VERTEX_SHADER
        val fragmentShader = GLCommon.readShaderFromRawResource(context, R.raw.toaster2_filter_shader)
        mGLProgram = GLProgram(vertexShader, fragmentShader)
    }

    override fun draw(textureId: Int, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        mGLProgram.draw(textureId, vertexBuffer, textureBuffer)
    }

    override fun onInputSizeChange(width: Int, height: Int) {

    }

    override fun onInit() {
        mGLProgram.onInit()
        // Slot i maps to uniform inputImageTexture(2+i), so slots 0 to 4 read inputImageTexture2
        // to inputImageTexture6.
        for (i in inputTextureUniformLocations.indices) {
            val name = "inputImageTexture" + (2 + i)
            inputTextureUniformLocations[i] = GLES20.glGetUniformLocation(mGLProgram.mProgram, name)
        }

        mGLProgram.mOnInitDraw = Runnable {
            inputTextureHandles[0] = GLCommon.loadTexture(context,"filter/toastermetal.png")
            inputTextureHandles[1] = GLCommon.loadTexture(context,"filter/toastersoftlight.png")
            inputTextureHandles[2] = GLCommon.loadTexture(context,"filter/toastercurves.png")
            inputTextureHandles[3] = GLCommon.loadTexture(context,"filter/toasteroverlaymapwarm.png")
            inputTextureHandles[4] = GLCommon.loadTexture(context,"filter/toastercolorshift.png")
            // Swapping in emptyRunner means the images load only on the first run of this hook.
            mGLProgram.mOnInitDraw = emptyRunner
        }

        // Stops at the first texture that is not loaded (-1)
        mGLProgram.mPreDraw = Runnable {
            var i = 0
            while (i < inputTextureHandles.size && inputTextureHandles[i] != -1) {
                // Slot i uses texture unit 3+i, so slot 0 is on unit 3 and slot 4 is on unit 7,
                // and the uniform below is given the same number.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTextureHandles[i])
                // Send texture to fragment shader
                GLES20.glUniform1i(inputTextureUniformLocations[i], 3 + i)
                i++
            }
        }

        mGLProgram.mAfterDraw = Runnable {
            var i = 0
            while (i < inputTextureHandles.size && inputTextureHandles[i] != -1) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE3 + i)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
                // Unit 0 is made active again so that later binds outside this hook land on unit
                // 0.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                i++
            }
        }
    }

    override fun onDestroy() {
        GLES20.glDeleteProgram(mGLProgram.mProgram)
        // Resetting the handles to -1 afterwards makes the pre-draw and after-draw loops bind
        // nothing until onInit installs the loader again.
        GLES20.glDeleteTextures(inputTextureHandles.size, inputTextureHandles, 0)
        for (index in inputTextureHandles.indices) {
            inputTextureHandles[index] = -1
        }
    }
}
