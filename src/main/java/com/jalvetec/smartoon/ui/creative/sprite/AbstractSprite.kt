/*
 * Declares the one call each sprite product implements to build a Sprite from a cached file URL.
 */
package com.jalvetec.smartoon.ui.creative.sprite

import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite

interface AbstractSprite {
    fun createSprite(url: String, fileType: Int, resourceId: String,
                     materialType:Int = 0,isLocal: Boolean = false,
                     resolution: Resolution = Resolution(720f,1280f)
    ): Sprite
}
