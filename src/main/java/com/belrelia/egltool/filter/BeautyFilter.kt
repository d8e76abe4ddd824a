/*
 * Draws the input through the beauty fragment shader and sets two uniforms on every draw. params
 * is fixed at 0.33, and singleStepOffset is derived from the last size given to onInputSizeChange.
 * The program is only created in onInit, so calling draw or onDestroy first fails on the
 * uninitialized lateinit property.
 */
package com.belrelia.egltool.filter

import android.content.Context
import android.opengl.GLES20.*
import com.belrelia.egltool.common.GLCommon.NO_FILTER_VERTEX_SHADER
import com.belrelia.egltool.common.GLCommon.readShaderFromRawResource
import java.nio.FloatBuffer
import linx.com.egltool.R

class BeautyFilter(context: Context) : FilterProgram {

    private lateinit var mGLProgram: GLProgram
    private val mVertexShader = NO_FILTER_VERTEX_SHADER
    private val mFragmentShader = readShaderFromRawResource(context, R.raw.beauty)
    private var mSingleStepOffsetLocation: Int = 0
    /**
     * Width and height start at 1 so the offsets stay finite if a draw happens before any size is
     * set.
     */
    private var mWidth: Int = 1
    private var mHeight: Int = 1
    private var mParamsLocation: Int = 0

    override fun onInit() {
        mGLProgram = GLProgram(mVertexShader, mFragmentShader)
        mGLProgram.onInit()
        // uniform位置只在首次绘制时查询，之后替换为空操作
        mGLProgram.mOnInitDraw = Runnable {
            mSingleStepOffsetLocation = glGetUniformLocation(mGLProgram.mProgram, "singleStepOffset")
            mParamsLocation = glGetUniformLocation(mGLProgram.mProgram, "params")
            mGLProgram.mOnInitDraw = Runnable { }
        }

        mGLProgram.mPreDraw = Runnable {
            glUniform1f(mParamsLocation, 0.33f)
            // The offset is two texels in texture coordinates: 720x1280 gives 2/720 ≈ 0.00278 and
            // 2/1280 = 0.0015625.
            glUniform2fv(mSingleStepOffsetLocation, 1, FloatBuffer.wrap(floatArrayOf(2.0f / mWidth, 2.0f / mHeight)))
        }
    }

    /**
     * The new size is only used at the next draw, when the pre-draw hook reads these fields.
     */
    override fun onInputSizeChange(width: Int, height: Int) {
        mWidth = width
        mHeight = height
    }

    override fun draw(textureId: Int, vertexBuffer: FloatBuffer, textureBuffer: FloatBuffer) {
        mGLProgram.draw(textureId, vertexBuffer, textureBuffer)
    }

    override fun onDestroy() {
        glDeleteProgram(mGLProgram.mProgram)
    }
}
