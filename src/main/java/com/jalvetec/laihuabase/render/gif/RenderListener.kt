/*
 * Callbacks for a render's start, its float progress, and its stop.
 */
package com.jalvetec.laihuabase.render.gif

interface RenderListener {
    fun onStart()
    fun onRendering(progress: Float)
    fun onStop()
}
