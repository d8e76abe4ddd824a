/*
 * Draws a given texture id unchanged through a NoFilter, using the vertex buffer supplied at
 * construction.
 */
package com.belrelia.egltool.drawer

import com.belrelia.egltool.common.GLCommon
import com.belrelia.egltool.filter.NoFilter
import java.nio.FloatBuffer

class RecorderDrawer(private val vertexBuffer: FloatBuffer = GLCommon.fullVertexBuffer) :
    GLTextureDrawer {
    private val mFilter = NoFilter()
    /**
     * -1 means no texture has been set; draw does nothing until a caller assigns an id.
     */
    var mTextureId = -1

    override fun init() {
        mFilter.onInit()
    }

    override fun draw() {
        if (mTextureId != -1) {
            mFilter.draw(
                mTextureId,
                vertexBuffer,
                GLCommon.fullTextureBuffer
            )
        }
    }

    override fun onDestroy() {
        mFilter.onDestroy()
    }
}
