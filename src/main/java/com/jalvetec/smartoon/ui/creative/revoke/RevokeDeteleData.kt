/*
 * Holds a sprite and an integer index as undo data.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import com.jalvetec.laihuabase.model.Sprite

class RevokeDeteleData(val sprite: Sprite, val index: Int) {
}
