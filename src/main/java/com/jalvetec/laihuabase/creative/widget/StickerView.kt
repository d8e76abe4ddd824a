/*
 * Subclasses share one placement matrix and an edit flag that only setEdit changes, redrawing the
 * view each time.
 */
package com.jalvetec.laihuabase.creative.widget

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.View

/**
 * A view placed on the creative board: viewMatrix holds its placement (translation, scale,
 * rotation) and edit mode marks it as the element being edited.
 */
abstract class StickerView : View {

    /**
     * The same Matrix instance is kept for the view's whole life; callers change it in place
     * rather than replacing it.
     */
    val viewMatrix = Matrix()

    var isEditing = false
        private set

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setEdit(edit: Boolean) {
        isEditing = edit
        invalidate()
    }

    /**
     * Returns the runtime subclass's simple name, not StickerView.
     */
    fun getTAG(): String = javaClass.simpleName
}
