/*
 * Renders a source drawer and then a chain of filter programs, using two frame textures attached
 * in turn to one framebuffer. init(width, height) sizes the frame buffers and passes that size to
 * the filters, and the no-argument init sets up the source and filter programs. Filters can be
 * set, added, inserted or removed between frames, and addFilter initializes each new filter as it
 * comes in. draw runs one pass for the source plus one per filter, and getOutputTexture returns
 * the texture the last pass wrote.
 */
package com.belrelia.egltool.drawer

import android.opengl.GLES20
import com.jalvetec.log.JalvetecLogger
import com.belrelia.egltool.common.GLCommon
import com.belrelia.egltool.common.GLFrameHelper
import com.belrelia.egltool.filter.FilterProgram
import com.belrelia.egltool.filter.NoFilter

class FiltersDrawer(private val originDrawer: GLTextureDrawer) : GLTextureDrawer {

    private val TAG = javaClass.simpleName
    private val frameHelper: GLFrameHelper by lazy { GLFrameHelper() }

    /**
     * -1 means no size has been set yet; addFilter passes a size to a new filter only after
     * init(width, height) has replaced these values.
     */
    private var mWidth: Int = -1
    private var mHeight: Int = -1
    private val mFilters = ArrayList<FilterProgram>()
    private val showFilter = NoFilter()
    /**
     * When false, the last pass draws into the bound framebuffer instead of a frame texture.
     */
    private var enableOutputTexture = true

    fun init(width: Int, height: Int) {
        frameHelper.initFrameBuffer(width, height)
        mWidth = width
        mHeight = height
        mFilters.forEach { it.onInputSizeChange(width, height) }
        showFilter.onInputSizeChange(width, height)
    }

    fun enableOutputTexture(isEnable: Boolean) {
        enableOutputTexture = isEnable
    }

    fun setFilter(filter: FilterProgram) {
        // Leaves the list unchanged when it already holds only this filter, so that filter is not
        // initialized a second time.
        if (mFilters.size != 1 || mFilters[0] != filter) {
            mFilters.clear()
            addFilter(filter)
        }
    }

    fun addFilter(filter: FilterProgram, init: Boolean = true) {
        if (init) {
            // If onInit throws, the error is logged and the filter is still added.
            try {
                filter.onInit()
                if (mWidth != -1 && mHeight != -1) {
                    filter.onInputSizeChange(mWidth, mHeight)
                }
            } catch (e: Exception) {
                JalvetecLogger.t(TAG)
                JalvetecLogger.e(e, " ")
            }
        }
        mFilters.add(filter)
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("filters size ${mFilters.size}")
    }

    fun addFilter(index: Int, filter: FilterProgram, init: Boolean = true) {
        if (init) {
            try {
                filter.onInit()
                if (mWidth != -1 && mHeight != -1) {
                    filter.onInputSizeChange(mWidth, mHeight)
                }
            } catch (e: Exception) {
                JalvetecLogger.t(TAG)
                JalvetecLogger.e(e, " ")
            }
        }
        mFilters.add(index, filter)
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("filters size ${mFilters.size}")
    }

    fun removeFilter(index: Int) {
        // removeAt throws for an index outside the list; only failures in onDestroy are caught.
        val filterProgram = mFilters.removeAt(index)
        try {
            filterProgram.onDestroy()
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e, " ")
        }
    }

    fun removeFilter(filter: FilterProgram) {
        mFilters.remove(filter)
        try {
            filter.onDestroy()
        } catch (e: Exception) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.e(e, e.message)
        }
    }

    fun clearFilters() {
        // Unlike removeFilter, this does not catch an exception from onDestroy, so one failure
        // stops the loop before the list is cleared.
        mFilters.forEach {
            it.onDestroy()
        }
        mFilters.clear()
    }

    override fun init() {
        originDrawer.init()
        mFilters.forEach {
            it.onInit()
        }
        showFilter.onInit()
    }

    override fun draw() {
        GLES20.glViewport(0, 0, mWidth, mHeight)
        // Ping-pong between the two frame textures: pass i writes to texture i % 2, reads (i + 1) % 2
        for (i in 0..mFilters.size) {
            // This is false only for the final pass when output to a texture is off. That pass
            // then draws to the default framebuffer restored by the previous pass, or to whatever
            // is bound if there are no filters.
            val isNotLast = !(i == mFilters.size && !enableOutputTexture)
            if (isNotLast) {
                GLES20.glBindFramebuffer(
                    GLES20.GL_FRAMEBUFFER,
                    frameHelper.getFrameBuffers()!![0]
                )
                GLES20.glFramebufferTexture2D(
                    GLES20.GL_FRAMEBUFFER,
                    GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D,
                    frameHelper.getTextures()!![i % 2],
                    0
                )
            }
            when {
                // Pass 0 draws the source into texture 0. With two filters, filter 0 reads texture
                // 0 and writes texture 1, then filter 1 reads texture 1 and writes texture 0.
                i == 0 -> originDrawer.draw()
                else -> mFilters[i - 1].draw(
                    frameHelper.getTextures()!![(i + 1) % 2], GLCommon.fullVertexBuffer,
                    when {
                        // Only the final pass into the output texture uses the flipped texture
                        // coordinates; the other passes use the unflipped ones.
                        isNotLast && i == mFilters.size -> GLCommon.flipVerticalTextureBuffer
                        else -> GLCommon.fullTextureBuffer
                    }
                )
            }
            // Rebinding the default framebuffer keeps later drawing from going into the frame
            // texture.
            if (isNotLast) GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        }
    }

    fun getOutputTexture(): Int {
        // The last pass index equals the filter count, so that pass wrote texture size % 2. With
        // two filters, this is texture 0.
        return frameHelper.getTextures()!![mFilters.size % 2]
    }

    override fun onDestroy() {
        mFilters.forEach {
            it.onDestroy()
        }
        frameHelper.destroyFrameBuffers()
        originDrawer.onDestroy()
    }
}
