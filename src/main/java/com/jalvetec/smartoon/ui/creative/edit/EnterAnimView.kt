/*
 * Offers the enter-animation choices for the currently selected sprite and marks the one it
 * already uses. updateInfo builds a list that depends on the sprite's class, sets each entry's
 * isSelected from the sprite's enterEffect, and passes the result to notifyData in AnimView. The
 * data property is a fixed default list with the none entry preselected.
 */
package com.jalvetec.smartoon.ui.creative.edit

import android.content.Context
import android.util.AttributeSet
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.smartoon.ui.creative.material.MaterialLayout

class EnterAnimView @JvmOverloads constructor(
    layout: MaterialLayout?,
    context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) :
    AnimView(layout, context, attributeSet, defStyle) {

    override val type: Int get() = ValueOf.ElementsAniType.typeIn

    /**
     * Builds a new list on every read, so changing its entries does not affect later reads.
     */
    override val data: MutableList<AnimItemWrapper> get() {
        return mutableListOf(
            AnimItemWrapper(ValueOf.ElementsAniType.none, true),
            AnimItemWrapper(ValueOf.ElementsAniType.write, false),
            AnimItemWrapper(ValueOf.ElementsAniType.fadeIn, false),
            AnimItemWrapper(ValueOf.ElementsAniType.zoomIn, false),
            AnimItemWrapper(ValueOf.ElementsAniType.leftIn, false),
            AnimItemWrapper(ValueOf.ElementsAniType.rightIn, false),
            AnimItemWrapper(ValueOf.ElementsAniType.upIn, false),
            AnimItemWrapper(ValueOf.ElementsAniType.bottomIn, false)
        )
    }

    /**
     * Does nothing when no sprite is current; notifyData is not called, so the shown list stays as
     * it was.
     */
    fun updateInfo() {
        val sprite = SceneEntitySetMgr.getCurrentSprite()
        sprite?.let {

            val source: MutableList<AnimItemWrapper>
            // Text sprites get an extra type entry and a third constructor argument on write,
            // Lottie sprites get no write entry, and every other sprite gets the same list as
            // data.
            if(it is TextSprite) {
                source = mutableListOf(
                    AnimItemWrapper(ValueOf.ElementsAniType.none, true),
                    AnimItemWrapper(ValueOf.ElementsAniType.write, false, true),
                    AnimItemWrapper(ValueOf.ElementsAniType.type, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.fadeIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.zoomIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.leftIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.rightIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.upIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.bottomIn, false)
                )
            } else if(it is LottieSprite) {
                source = mutableListOf(
                    AnimItemWrapper(ValueOf.ElementsAniType.none, true),
                    AnimItemWrapper(ValueOf.ElementsAniType.fadeIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.zoomIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.leftIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.rightIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.upIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.bottomIn, false)
                )
            } else {
                source = mutableListOf(
                    AnimItemWrapper(ValueOf.ElementsAniType.none, true),
                    AnimItemWrapper(ValueOf.ElementsAniType.write, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.fadeIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.zoomIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.leftIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.rightIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.upIn, false),
                    AnimItemWrapper(ValueOf.ElementsAniType.bottomIn, false)
                )
            }
            // Selection follows the stored effect only when one exists: an effect of type fadeIn
            // selects fadeIn and clears none. If no entry matches, every item ends unselected;
            // with no enterEffect, none stays selected.
            it.enterEffect?.let { effect ->
                source.forEach { wrapper ->
                    wrapper.isSelected = wrapper.type == effect.type
                }
            }
            // The list built here is passed on, not the one from data.
            notifyData(source)
        }
    }
}
