/*
 * Holds a sprite with its old and new text color strings.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import com.jalvetec.laihuabase.model.Sprite

class RevokeTextColorData(val sprite: Sprite, val oldColor: String, val newColor: String)
