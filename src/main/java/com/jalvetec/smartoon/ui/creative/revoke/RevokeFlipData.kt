/*
 * Keeps a sprite and the value of sprite.outward.isFlipped read when the object is built.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import com.jalvetec.laihuabase.model.Sprite

class RevokeFlipData(val sprite: Sprite){
    val isFlip = sprite.outward.isFlipped
}
