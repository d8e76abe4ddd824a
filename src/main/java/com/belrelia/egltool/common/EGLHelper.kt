package com.belrelia.egltool.common

import android.opengl.EGLSurface
import com.belrelia.egltool.gles.EglCore

/** An EGL context with an offscreen surface of the given size. */
class EGLHelper(val width: Int, val height: Int) {
    private val eglCore = EglCore()
    private val surface: EGLSurface = eglCore.createOffscreenSurface(width, height)

    fun makeCurrent() = eglCore.makeCurrent(surface)

    fun destroy() {
        eglCore.releaseSurface(surface)
        eglCore.release()
    }
}
