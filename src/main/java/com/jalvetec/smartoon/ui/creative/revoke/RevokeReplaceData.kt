/*
 * Holds the old sprite and the new sprite of a replacement.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import com.jalvetec.laihuabase.model.Sprite

class RevokeReplaceData(val oldSprite: Sprite, val newSprite: Sprite)
