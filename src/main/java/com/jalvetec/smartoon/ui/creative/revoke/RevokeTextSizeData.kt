/*
 * Holds a sprite with its old and new integer text sizes.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import com.jalvetec.laihuabase.model.Sprite

class RevokeTextSizeData(val sprite: Sprite, val oldSize: Int, val newSize: Int)
