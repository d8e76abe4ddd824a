/*
 * Holds a sprite with its text before and after a replacement.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import com.jalvetec.laihuabase.model.Sprite

class RevokeTextReplaceData(val sprite: Sprite, val oldText: String, val newText: String)
