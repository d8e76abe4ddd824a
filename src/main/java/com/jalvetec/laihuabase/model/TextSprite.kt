/*
 * Represents a text element with its font, timing and transform effects. createContent prepares it
 * for display by normalizing line breaks, enforcing a minimum size, setting the viewbox and
 * caching the font.
 */
package com.jalvetec.laihuabase.model

import android.graphics.RectF
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.utils.FontMgr
import java.io.Serializable

data class TextSprite(
        var text: String,
        var font: Font,
        override val resourceId: String,
        override var zIndex: Int,
        override val category: String?,
        override var outward: Outward,
        override var isLocal: Boolean = false,
        override var fileType: Int,
        override var startTime: Float,
        override var enterEffect: TransformEffect?,
        override val stayEffect: TransformEffect,
        override var exitEffect: TransformEffect?,
        @Transient
        override var localData: SpriteLocalData = SpriteLocalData()
) : Sprite(), Serializable {

    override var type: String = ValueOf.ElementsType.text


    /**
     * Builds a default text sprite with empty resourceId and category, font file type, start time
     * 0, no enter or exit effect, and a write stay effect of duration 3.
     */
    constructor(text: String, font: Font, outward: Outward, index: Int, localData: SpriteLocalData)
            : this(
            text, font, "", index, "", outward, false,
            ValueOf.ElementFileType.FONT.type, 0F, null,
            TransformEffect(ValueOf.ElementsAniType.write, 3f), null, localData)

    override fun createContent(): Boolean {
        if (text.isNotEmpty()) {
            // Each carriage return becomes a newline, so "\r\n" turns into two newlines.
            text = text.replace("\r", "\n")
        }
        // A side below 45 dip is raised to 45 dip, and larger sides are kept.
        if (outward.width < ViewUtils.dip2px(45f)) outward.width = ViewUtils.dip2pxReal(45f)
        if (outward.height < ViewUtils.dip2px(45f)) outward.height = ViewUtils.dip2pxReal(45f)
        // The viewbox is set after clamping so that it spans the enlarged size.
        localData.viewbox = RectF(0f, 0f, outward.width, outward.height)
        font.fontFamilyUrl?.let {
            // Font caching is skipped when the font has no family URL.
            FontMgr.instance.blockCacheFont(it, "")
        }
        return true
    }

}
