/*
 * Holds a sprite, an index and an Int type, and the two constants name the type values 0 and 1.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import com.jalvetec.laihuabase.model.Sprite

const val SWAP_LAYER_TOP = 0
const val SWAP_LAYER_BOTTOM = 1

class RevokeSwapLayerData(val sprite: Sprite, val index: Int, val type: Int)
