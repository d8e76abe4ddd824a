/*
 * Declares the operations an editing screen exposes for adding, selecting, arranging, flipping,
 * replacing and deleting sprites and their views, plus background and revoke checks.
 */
package com.jalvetec.smartoon.ui.creative.edit

import com.jalvetec.laihuabase.creative.widget.CreativeElementView
import com.jalvetec.laihuabase.model.Sprite

interface IEditCallback {
    fun onMaterailViewAdd(view: CreativeElementView)
    /**
     * isRecordRevoke defaults to true, so callers pass false only to opt out.
     */
    fun addMaterial(sprite: Sprite, isRecordRevoke : Boolean = true)
    fun materialSelected(sprite: Sprite)
    fun changeMaterial(sprite: Sprite)
    fun timeAnimClick(sprite: Sprite)
    fun flip(orientation : Int)
    fun setBottom()
    fun setTop()
    fun deleteClick()
    fun handAnimClick(sprite: Sprite, view: CreativeElementView)
    fun replace()
    fun setBackground(url: String? = null)
    fun cancelSelected()
    fun isInReplace():Boolean
    fun checkRevokeEnable()
    fun changeElement(sprite: Sprite)
}
