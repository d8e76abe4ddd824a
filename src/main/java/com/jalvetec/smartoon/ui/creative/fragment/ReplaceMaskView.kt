/*
 * Overlays a read-only preview of a sprite on top of a dimmed mask. updateSprite loads the sprite,
 * applies its scale and translation and makes the view visible. Tapping the mask hides the view
 * and calls the dismiss listener. The preview's layout is adapted once, at construction, to the
 * current template's orientation.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.widget.CreativeElementView
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.smartoon.R

class ReplaceMaskView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attributeSet, defStyleAttr) {
    lateinit var elementElementView: CreativeElementView
    lateinit var maskView: View
    var onDismissListener: (() -> Unit)? = null

    init {

        // The layout is inflated with attachToRoot true, so the returned view is this layout and
        // the lookup finds the child inside it.
        elementElementView =
            LayoutInflater.from(context).inflate(R.layout.popup_material_replace_layout, this, true)
                .findViewById<CreativeElementView>(R.id.elementElementView)
        maskView = findViewById<View>(R.id.ff_mask).apply {
            setOnClickListener {
                dismiss()
            }
        }
        // The preview is made non-interactive so it only displays the sprite.
        elementElementView.isEnabled = false
        elementElementView.isClickable = false
        setOptimized(elementElementView)
    }

    /**
     * values must hold at least four entries in the order scaleX, scaleY, translationX,
     * translationY. A shorter array throws an index exception.
     */
    fun updateSprite(sprite: Sprite, values: FloatArray) {
        elementElementView.setElement(sprite)
        elementElementView.scaleX = values[0]
        elementElementView.scaleY = values[1]
        elementElementView.translationX = values[2]
        elementElementView.translationY = values[3]
        show()
    }

    private fun setOptimized(view: View) {
        // For templates that are not vertical, height 0 lets the "W,9:16" ratio size the preview,
        // placed 160 dp from the top with no side margins.
        if (SceneEntitySetMgr.mTemplateModel.optimized != ValueOf.TemplateOptimized.vertical) {
            val layoutParams = view.layoutParams
            if (layoutParams is LayoutParams) {
                layoutParams.width = LayoutParams.MATCH_PARENT
                layoutParams.height = 0
                layoutParams.topMargin = ViewUtils.dip2px(160f)
                layoutParams.dimensionRatio = "W,9:16"
                layoutParams.leftMargin = ViewUtils.dip2px(0f)
                layoutParams.rightMargin = ViewUtils.dip2px(0f)
            }
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    fun addDissmissListener(listener: () -> Unit) {
        this.onDismissListener = listener
    }

    fun dismiss() {
        visibility = GONE
        this.onDismissListener?.invoke()
    }

    fun show() {
        visibility = VISIBLE
        // After 500 ms the preview is switched to the STAY animation at its midpoint. Each call to
        // show posts a new delayed action.
        elementElementView.postDelayed({
            elementElementView.currentAnimType = CreativeElementView.AnimType.STAY
            elementElementView.progress = 0.5f
        }, 500)
    }
}
