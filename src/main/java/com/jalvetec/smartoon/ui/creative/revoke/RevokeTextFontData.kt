/*
 * Holds a sprite with its old and new Font values.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import com.jalvetec.laihuabase.model.Font
import com.jalvetec.laihuabase.model.Sprite

class RevokeTextFontData(val sprite: Sprite, val oldFont: Font, val newFont: Font)
