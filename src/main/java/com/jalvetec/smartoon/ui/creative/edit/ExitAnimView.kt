/*
 * Offers the exit-animation choices for the current sprite and uses one list for every sprite
 * type. updateInfo marks the entry that matches the sprite's exitEffect and passes the list to
 * notifyData in AnimView.
 */
package com.jalvetec.smartoon.ui.creative.edit

import android.content.Context
import android.util.AttributeSet
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.smartoon.ui.creative.material.MaterialLayout

class ExitAnimView @JvmOverloads constructor(
    layout: MaterialLayout?,
    context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) :
    AnimView(layout, context, attributeSet, defStyle) {

    override val type: Int get() = ValueOf.ElementsAniType.typeOut

    /**
     * Returns a new list on each read, with the same entries updateInfo starts from and none
     * preselected.
     */
    override val data: MutableList<AnimItemWrapper> get() {
        return mutableListOf(
            AnimItemWrapper(ValueOf.ElementsAniType.none, true),
            AnimItemWrapper(ValueOf.ElementsAniType.fadeOut, false),
            AnimItemWrapper(ValueOf.ElementsAniType.zoomOut, false),
            AnimItemWrapper(ValueOf.ElementsAniType.leftOut, false),
            AnimItemWrapper(ValueOf.ElementsAniType.rightOut, false),
            AnimItemWrapper(ValueOf.ElementsAniType.upOut, false),
            AnimItemWrapper(ValueOf.ElementsAniType.bottomOut, false)
        )
    }

    fun updateInfo() {
        val sprite = SceneEntitySetMgr.getCurrentSprite()
        // With no current sprite, nothing is updated.
        sprite?.let {
            val source = mutableListOf(
                AnimItemWrapper(ValueOf.ElementsAniType.none, true),
                AnimItemWrapper(ValueOf.ElementsAniType.fadeOut, false),
                AnimItemWrapper(ValueOf.ElementsAniType.zoomOut, false),
                AnimItemWrapper(ValueOf.ElementsAniType.leftOut, false),
                AnimItemWrapper(ValueOf.ElementsAniType.rightOut, false),
                AnimItemWrapper(ValueOf.ElementsAniType.upOut, false),
                AnimItemWrapper(ValueOf.ElementsAniType.bottomOut, false)
            )
            // If exitEffect is set, only the matching entry stays selected; if nothing matches,
            // none is cleared too and no entry is selected.
            it.exitEffect?.let { effect ->
                source.forEach { wrapper ->
                    wrapper.isSelected = wrapper.type == effect.type
                }
            }
            // The list built here is passed on, not the one from data.
            notifyData(source)
        }
    }
}
