/*
 * Holds a sprite with its old and new text alignment strings.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import com.jalvetec.laihuabase.model.Sprite

class RevokeTextAlignData(val sprite: Sprite, type: RevokeType, val oldAlign: String, val newAlign: String)
