/*
 * Draws the input texture through the amaro fragment shader, which also samples three extra image
 * textures. onInit compiles the program, looks up the uniforms and installs three GLProgram hooks.
 * The first draw sets strength and loads the three images, each draw binds them to units 3 to 5,
 * and each draw unbinds them afterwards. onInit must run with a current GL context before draw,
 * and onDestroy deletes the program and the three textures.
 */
package com.belrelia.egltool.filter

import android.content.Context
import android.opengl.GLES20.*
import com.belrelia.egltool.common.GLCommon.NO_FILTER_VERTEX_SHADER
import com.belrelia.egltool.common.GLCommon.loadTexture
import com.belrelia.egltool.common.GLCommon.readShaderFromRawResource
import java.nio.FloatBuffer
import linx.com.egltool.R

class AmaroFilter(val context: Context) : FilterProgram {
    private val mGLProgram = GLProgram(NO_FILTER_VERTEX_SHADER, readShaderFromRawResource(context, R.raw.amaro))
    /**
     * -1 means not loaded: textures are only created on the first draw and are reset to -1 by
     * onDestroy.
     */
    private val inputTextureHandles = intArrayOf(-1, -1, -1)
    private val inputTextureUniformLocations = intArrayOf(-1, -1, -1)
    private var mGLStrengthLocation: Int = 0

    override fun onInit() {
        mGLProgram.onInit()

        for (i in inputTextureUniformLocations.indices) {
            // The shader names are offset by 2, so index 0 looks up "inputImageTexture2" and index
            // 2 looks up "inputImageTexture4"; GLProgram sets the plain "inputImageTexture"
            // itself.
            inputTextureUniformLocations[i] = glGetUniformLocation(mGLProgram.mProgram, "inputImageTexture" + (i + 2))
        }
        mGLStrengthLocation = glGetUniformLocation(mGLProgram.mProgram, "strength")
        // 纹理只在首次绘制时加载，之后替换为空操作
        mGLProgram.mOnInitDraw = Runnable {
            // This runs inside GLProgram.onPreDraw after glUseProgram, so the value lands on this
            // program and stays there for later draws.
            glUniform1f(mGLStrengthLocation, 1.0f)
            inputTextureHandles[0] = loadTexture(context, "filter/brannan_blowout.png")
            inputTextureHandles[1] = loadTexture(context, "filter/overlaymap.png")
            inputTextureHandles[2] = loadTexture(context, "filter/amaromap.png")
            // Replacing the hook with an empty one makes the loading above happen only once per
            // onInit.
            mGLProgram.mOnInitDraw = Runnable { }
        }
        // 附加输入纹理从纹理单元3开始绑定
        mGLProgram.mPreDraw = Runnable { inputTextureHandles.indices
                .takeWhile { inputTextureHandles[it] != -1 }
                .forEach {
                    // The unit number, not the texture handle, goes to the sampler uniform: index
                    // 0 uses unit 3 and index 2 uses unit 5, leaving unit 0 for the main input.
                    val number = it + 3
                    glActiveTexture(GL_TEXTURE0 + number)
                    glBindTexture(GL_TEXTURE_2D, inputTextureHandles[it])
                    glUniform1i(inputTextureUniformLocations[it], number)
                }
        }
        mGLProgram.mAfterDraw = Runnable { inputTextureHandles.indices
                .takeWhile { inputTextureHandles[it] != -1 }
                .forEach {
                    val number = it + 3
                    glActiveTexture(GL_TEXTURE0 + number)
                    glBindTexture(GL_TEXTURE_2D, 0)
                    // Switching back to unit 0 makes GLProgram's final unbind after this hook act
                    // on the main input texture.
                    glActiveTexture(GL_TEXTURE0)
                }
        }
    }

    override fun onInputSizeChange(width: Int, height: Int) {
    }

    override fun draw(textureId: Int, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        mGLProgram.draw(textureId, vertexBuffer, textureBuffer)
    }

    override fun onDestroy() {
        glDeleteProgram(mGLProgram.mProgram)
        // After the handles are reset to -1, the pre-draw and after-draw hooks bind nothing, and
        // the one-time loader has already been replaced, so nothing reloads them.
        glDeleteTextures(inputTextureHandles.size, inputTextureHandles, 0)
        inputTextureHandles.indices.forEach {
            inputTextureHandles[it] = -1
        }
    }
}
