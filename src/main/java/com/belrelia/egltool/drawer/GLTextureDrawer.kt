/*
 * Drawer lifecycle: set up with init, render with draw, then release with onDestroy.
 */
package com.belrelia.egltool.drawer

interface GLTextureDrawer {
    fun init()
    fun draw()
    fun onDestroy()
}
