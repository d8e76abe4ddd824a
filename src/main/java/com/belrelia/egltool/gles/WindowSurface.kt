package com.belrelia.egltool.gles

import android.opengl.EGL14
import android.opengl.EGLSurface
import android.view.Surface

/**
 * An EGL window surface on [surface] (for example a MediaCodec input surface);
 * [releaseSurface] also releases the Surface when the surface is released.
 */
class WindowSurface(private var eglCore: EglCore, private var surface: Surface?, private val releaseSurface: Boolean) {
    private var eglSurface: EGLSurface = eglCore.createWindowSurface(surface!!)

    fun makeCurrent() = eglCore.makeCurrent(eglSurface)

    fun swapBuffers(): Boolean = eglCore.swapBuffers(eglSurface)

    fun setPresentationTime(nsecs: Long) = eglCore.setPresentationTime(eglSurface, nsecs)

    fun releaseEglSurface() {
        eglCore.releaseSurface(eglSurface)
        eglSurface = EGL14.EGL_NO_SURFACE
    }

    /** Creates the EGL surface again on [newEglCore] for the same Surface. */
    fun recreate(newEglCore: EglCore) {
        eglCore = newEglCore
        eglSurface = newEglCore.createWindowSurface(checkNotNull(surface) { "surface already released" })
    }

    fun release() {
        releaseEglSurface()
        if (releaseSurface) surface?.release()
        surface = null
    }
}
