/*
 * Records undo ("revoke") and redo ("unrevoke") entries for sprite and background edits, and
 * replays them for the scene that is current in SceneEntitySetMgr. Each add function wraps its
 * before and after state in a RevokeInfo tagged with a RevokeType. Nearly all of them pass it to
 * addRevoke, which stores it in RevokeCache under the current sceneId. revoke and unrevoke take an
 * entry from that cache and switch on its type. They apply the inverse or the forward change
 * through the fragment's EditCallback, often followed by a toast. The count and can functions read
 * the same per-scene history.
 */
package com.jalvetec.smartoon.ui.creative.revoke

import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Background
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteLocalData
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment

/**
 * The record's data is the sprite itself: undo removes it with delete and redo re-adds it with
 * addMaterial(sprite, false).
 */
fun addInsertRevoke(sprite:Sprite){
    addRevoke(RevokeInfo(RevokeType.INSERT, sprite))
}
/**
 * The index is kept so that undo can put the sprite back at the position it had, through
 * addMaterial(sprite, index).
 */
fun addDeleteRevoke(sprite: Sprite, index:Int){
    addRevoke(RevokeInfo(RevokeType.DELETE,
        RevokeDeteleData(sprite, index)))
}
/**
 * Both sprites are kept; undo calls changeMaterial(newSprite, oldSprite) and redo calls it with
 * the arguments the other way round.
 */
fun addReplaceRevoke(oldSprite:Sprite,newSprite:Sprite){
    addRevoke(RevokeInfo(RevokeType.REPLACE,
        RevokeReplaceData(oldSprite,newSprite)))
}
/**
 * index is the position that undo restores. type decides redo: 0 moves the sprite to the last
 * index and 1 moves it to index 0. Any other type value makes both undo and redo do nothing.
 */
fun addSwapLayerRevoke(sprite: Sprite, index:Int, type:Int){
    addRevoke(RevokeInfo(RevokeType.SWAP_LAYER,
        RevokeSwapLayerData(sprite,index,type)))
}
/**
 * Undo applies startLocalData and redo applies endLocalData through updateSprite.
 */
fun addSettingSpriteRevoke(sprite: Sprite,startLocalData: SpriteLocalData,endLocalData: SpriteLocalData){
    addRevoke(RevokeInfo(RevokeType.SETTING_INFO,
        RevokeSettingData(sprite,startLocalData,endLocalData)))
}
// Called before the caller sets the new background: the record keeps the earlier one for undo.
fun addSettingBackgroundRevoke(background: Background){
    // The pair is (current background, new background). Undo reads first as a nullable Background,
    // so a missing earlier background clears the scene's one. Redo casts second to a non-null
    // Background.
    addRevoke(RevokeInfo(RevokeType.SETTING_BACKGROUND, Pair(SceneEntitySetMgr.mScene.background, background)))
}
/**
 * Stores the background about to be removed. Undo restores it only when it is a Background, so a
 * null value leaves the scene unchanged. Redo always sets the background to null.
 */
fun addCancelBackgroundRevoke(){

    addRevoke(RevokeInfo(RevokeType.CANCEL_BACKGROUND,
        SceneEntitySetMgr.mScene.background))
}
/**
 * Writes straight to RevokeCache, so unlike addRevoke it does not clear redo entries or call
 * checkRevokeEnable. The REPLACE record is undone and redone exactly like one from
 * addReplaceRevoke.
 */
fun addTextReplaceRevoke(oldSprite:Sprite,newSprite:Sprite){
    RevokeCache.addRevoke(SceneEntitySetMgr.mScene.sceneId,
        RevokeInfo(RevokeType.REPLACE,
            RevokeReplaceData(oldSprite,newSprite)
        ))
}
fun addTextColorSettingRevoke(sprite: Sprite, color:String, newColor:String){
    // This goes through addRevoke, so existing redo entries are cleared.
    addRevoke(
        RevokeInfo(RevokeType.TEXT_COLOR_SETTING,
            RevokeTextColorData(sprite,color,newColor)
        ))
}

// Snapshots the font before and after builder runs so the change can be undone and redone
inline fun addTextFontSettingRevoke(sprite: TextSprite, type:RevokeType,editCallback:CreativeFragment.EditCallback? = null,noinline builder:(()->Unit)? = null){
    // Taken before builder runs, so it holds the font as it was. With no builder, both snapshots
    // come from the same font and a record is still added.
    val oldFont = sprite.font.copy()
    builder?.invoke()
    val newFont = sprite.font.copy()
    // The sprite is refreshed before addRevoke, so checkRevokeEnable runs after the view already
    // shows the new font.
    editCallback?.updateSprite(sprite,sprite.localData)
    // type is chosen by the caller. revoke and unrevoke handle RevokeTextFontData only for the
    // color, size add/sub, alignment and typeface types, assigning oldFont or newFont.
    addRevoke(RevokeInfo(type,
        RevokeTextFontData(sprite,oldFont,newFont)
    ),editCallback)
}
/**
 * oldText is not read from the sprite. The caller must pass the text from before builder runs,
 * because undo writes this value back as it is.
 */
inline fun addTextReplaceRevoke(sprite: TextSprite, oldText: String,newText:String,editCallback:CreativeFragment.EditCallback? = null,noinline builder:(()->Unit)? = null){
    builder?.invoke()
    editCallback?.updateSprite(sprite,sprite.localData)
    addRevoke(RevokeInfo(RevokeType.TEXT_REPLACE,
        RevokeTextReplaceData(sprite,oldText,newText)
    ),editCallback)
}
/**
 * No before or after state is stored: undo and redo both call updateFlip on the same sprite.
 */
fun addFlipRevoke(sprite:Sprite){
    addRevoke(RevokeInfo(RevokeType.FLIP,
        RevokeFlipData(sprite)))
}
fun addRevoke(revokeInfo:RevokeInfo<*>,editCallback:CreativeFragment.EditCallback? = null){
    // The entry is filed under the current sceneId, so each scene keeps its own history.
    RevokeCache.addRevoke(SceneEntitySetMgr.mScene.sceneId,revokeInfo)
    // clearUnrevoke runs after the push, so a new edit made after some undos drops the redo list
    // for it.
    RevokeCache.clearUnrevoke()
    editCallback?.checkRevokeEnable()
}
/**
 * Takes the latest entry for the current scene. If RevokeCache returns null, nothing happens and
 * no toast is shown. Each branch applies the "before" side of the record.
 */
fun revoke(editCallback:CreativeFragment.EditCallback){
    RevokeCache.revoke(SceneEntitySetMgr.mScene.sceneId)?.apply {
        when (type){
            // For DELETE, INSERT and REPLACE the toast is shown even if the data check fails;
            // later branches show it only inside their check.
            RevokeType.DELETE->{
                if (data is RevokeDeteleData){
                    editCallback.addMaterial(data.sprite,data.index)
                }
                ToastUtils.showTop(R.string.revoke_delete)
            }
            RevokeType.INSERT->{
                if (data is Sprite){
                    editCallback.delete(data)
                }
                ToastUtils.showTop(R.string.revoke_add)
            }
            RevokeType.REPLACE->{
                if (data is RevokeReplaceData){
                    editCallback.changeMaterial(data.newSprite,data.oldSprite)
                }
                ToastUtils.showTop(R.string.revoke_replace)
            }
            // Type 0 and type 1 both restore the recorded index; only the toast text differs.
            RevokeType.SWAP_LAYER->{
                if (data is RevokeSwapLayerData){
                    when(data.type){
                        0->{
                            editCallback.setLayer(data.sprite,data.index)
                            ToastUtils.showTop(R.string.revoke_set_bottom)
                        }
                        1->{
                            editCallback.setLayer(data.sprite,data.index)
                            ToastUtils.showTop(R.string.revoke_set_top)
                        }
                    }
                }
            }
            RevokeType.FLIP->{
                if (data is RevokeFlipData){
                    editCallback.updateFlip(data.sprite)
                    ToastUtils.showTop(R.string.revoke_flip)
                }
            }
            RevokeType.SETTING_INFO->{
                if (data is RevokeSettingData){
                    editCallback.updateSprite(data.sprite,data.startLocalData)
                    ToastUtils.showTop(R.string.revoke_move)
                }
            }
            RevokeType.SETTING_BACKGROUND->{
                // Unchecked cast: the data must be a Pair. A null first clears the background, and
                // setBackground is called with no argument.
                SceneEntitySetMgr.mScene.background = (data as Pair<*, *>).first as Background?
                editCallback.setBackground()
            }
            RevokeType.CANCEL_BACKGROUND->{
                // A null stored background fails this check, so undo leaves the scene as it is.
                if (data is Background){
                    SceneEntitySetMgr.mScene.background = data
                    editCallback.setBackground()
                }
            }
            // The stored snapshot object itself is assigned to the sprite, then updateSprite is
            // called with the sprite alone.
            RevokeType.TEXT_COLOR_SETTING->{
                if (data is RevokeTextFontData && data.sprite is TextSprite){
                    data.sprite.font = data.oldFont
                    editCallback.updateSprite(data.sprite)
                    ToastUtils.showTop(R.string.revoke_text_color)
                }
            }
            RevokeType.TEXT_SIZE_ADD_SETTING,RevokeType.TEXT_SIZE_SUB_SETTING->{
                if (data is RevokeTextFontData && data.sprite is TextSprite){
                    data.sprite.font = data.oldFont
                    editCallback.updateSprite(data.sprite)
                    // One branch serves both size directions; the toast is chosen by comparing
                    // type.
                    ToastUtils.showTop(if (RevokeType.TEXT_SIZE_ADD_SETTING == type) R.string.revoke_add_text_size else R.string.revoke_sub_text_size)
                }
            }
            RevokeType.TEXT_ALGIN_SETTING->{
                if (data is RevokeTextFontData && data.sprite is TextSprite){
                    data.sprite.font = data.oldFont
                    editCallback.updateSprite(data.sprite)
                    ToastUtils.showTop(R.string.revoke_text_alignment)
                }
            }
            RevokeType.TEXT_TYPEFACE_SETTING->{
                if (data is RevokeTextFontData && data.sprite is TextSprite){
                    data.sprite.font = data.oldFont
                    editCallback.updateSprite(data.sprite)
                    ToastUtils.showTop(R.string.revoke_text_size_update)
                }
            }
            RevokeType.TEXT_REPLACE->{
                // Restores the text the caller passed as oldText.
                if (data is RevokeTextReplaceData && data.sprite is TextSprite){
                    data.sprite.text = data.oldText
                    editCallback.updateSprite(data.sprite)
                    ToastUtils.showTop(R.string.revoke_replace)
                }
            }
            else->{

            }
        }
    }
}
/**
 * Mirrors revoke for the entry RevokeCache hands back for redo, applying the "after" side of each
 * record. A null result does nothing.
 */
fun unrevoke(editCallback:CreativeFragment.EditCallback){
    RevokeCache.unrevoke(SceneEntitySetMgr.mScene.sceneId)?.apply {
        when (type){
            RevokeType.DELETE->{
                if (data is RevokeDeteleData){
                    editCallback.delete(data.sprite)
                }
                ToastUtils.showTop(R.string.unrevoke_delete)
            }
            RevokeType.INSERT->{
                if (data is Sprite){
                    // This call adds the material with a Boolean argument, not the stored index
                    // used when undoing a delete.
                    editCallback.addMaterial(data,false)
                }
                ToastUtils.showTop(R.string.unrevoke_add)
            }
            RevokeType.REPLACE->{
                if (data is RevokeReplaceData){
                    editCallback.changeMaterial(data.oldSprite,data.newSprite)
                }
                ToastUtils.showTop(R.string.unrevoke_replace)
            }
            RevokeType.SWAP_LAYER->{
                if (data is RevokeSwapLayerData){
                    when(data.type){
                        0->{
                            // Uses the current sprite count, not a stored index: with 5 sprites
                            // the sprite goes to index 4.
                            var index = SceneEntitySetMgr.mScene.sprites.size - 1
                            editCallback.setLayer(data.sprite,index)
                            ToastUtils.showTop(R.string.unrevoke_set_top)
                        }
                        1->{
                            editCallback.setLayer(data.sprite,0)
                            ToastUtils.showTop(R.string.unrevoke_set_bottom)
                        }
                    }
                }
            }
            RevokeType.FLIP->{
                if (data is RevokeFlipData){
                    editCallback.updateFlip(data.sprite)
                    ToastUtils.showTop(R.string.unrevoke_flip)
                }
            }
            RevokeType.SETTING_INFO->{
                if (data is RevokeSettingData){
                    editCallback.updateSprite(data.sprite,data.endLocalData)
                    ToastUtils.showTop(R.string.unrevoke_move)
                }
            }
            RevokeType.SETTING_BACKGROUND->{
                ((data as Pair<*, *>).second as Background).let {
                    SceneEntitySetMgr.mScene.background = it
                    editCallback.setBackground(it.url)
                }
            }
            RevokeType.CANCEL_BACKGROUND->{
                // Redoing a cancel clears the background whatever the stored value was.
                SceneEntitySetMgr.mScene.background = null
                editCallback.setBackground()
            }
            RevokeType.TEXT_COLOR_SETTING->{
                // Assigns the newFont snapshot and refreshes the sprite.
                if (data is RevokeTextFontData && data.sprite is TextSprite){
                    data.sprite.font = data.newFont
                    editCallback.updateSprite(data.sprite)
                    ToastUtils.showTop(R.string.unrevoke_text_color)
                }
            }
            RevokeType.TEXT_SIZE_ADD_SETTING,RevokeType.TEXT_SIZE_SUB_SETTING->{
                if (data is RevokeTextFontData && data.sprite is TextSprite){
                    data.sprite.font = data.newFont
                    editCallback.updateSprite(data.sprite)
                    ToastUtils.showTop(if (RevokeType.TEXT_SIZE_ADD_SETTING == type) R.string.unrevoke_add_text_size else R.string.unrevoke_sub_text_size)
                }
            }
            RevokeType.TEXT_ALGIN_SETTING->{
                if (data is RevokeTextFontData && data.sprite is TextSprite){
                    data.sprite.font = data.newFont
                    editCallback.updateSprite(data.sprite)
                    ToastUtils.showTop(R.string.unrevoke_text_alignment)
                }
            }
            RevokeType.TEXT_TYPEFACE_SETTING->{
                if (data is RevokeTextFontData && data.sprite is TextSprite){
                    data.sprite.font = data.newFont
                    editCallback.updateSprite(data.sprite)
                    ToastUtils.showTop(R.string.unrevoke_text_size_update)
                }
            }
            RevokeType.TEXT_REPLACE->{
                if (data is RevokeTextReplaceData && data.sprite is TextSprite){
                    // Writes back the newText recorded by addTextReplaceRevoke.
                    data.sprite.text = data.newText
                    editCallback.updateSprite(data.sprite)
                    ToastUtils.showTop(R.string.unrevoke_replace)
                }
            }
            else->{

            }
        }
    }
}
/**
 * Counts are scoped to the current sceneId, so after a scene switch they describe that scene's
 * history.
 */
fun getUnrevokeCount():Int{
    return RevokeCache.getUnrevokeCount(SceneEntitySetMgr.mScene.sceneId)
}
fun getRevokeCount():Int{
    return RevokeCache.getRevokeCount(SceneEntitySetMgr.mScene.sceneId)
}
/**
 * True when at least one undo entry exists for the current scene; canUnrevoke applies the same
 * test to redo entries.
 */
fun canRevoke():Boolean{
    return getRevokeCount() > 0
}
fun canUnrevoke():Boolean{
    return getUnrevokeCount() > 0
}
