/*
 * Holds a sprite with its start and end SpriteLocalData, both of which can be reassigned after
 * creation.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteLocalData

class RevokeSettingData(val sprite: Sprite, var startLocalData: SpriteLocalData, var endLocalData: SpriteLocalData)
