/*
 * Shows a full-width overlay that previews a sprite in a CreativeElementView, placed using the
 * scale and translation passed in values. A tap on the mask calls onClick, which dismisses the
 * popup. The popup height leaves 155 dip free at the bottom and is adjusted for notched screens.
 * setOptimized then reshapes the element's layout params according to the template's orientation,
 * before the transforms are applied.
 */
package com.jalvetec.smartoon.ui.creative.popupWindows

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.widget.CreativeElementView
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication

class MaterialReplacePopup(
    private val ctx: Context,
    val sprite:Sprite,
    val values:FloatArray
) : BasePopupWindows(ctx), View.OnClickListener {

    private var parentView: View? = null
    init {
        parentView = LayoutInflater.from(ctx).inflate(
            R.layout.popup_material_replace_layout, null, false
        )
        parentView?.run {
            findViewById<View>(R.id.ff_mask).setOnClickListener(this@MaterialReplacePopup)
            findViewById<CreativeElementView>(R.id.elementElementView).apply {
                isEnabled = false
                isClickable = false
                setElement(sprite)

                setOnClickListener(this@MaterialReplacePopup)
            }
        }

        // The popup may extend past screen bounds, does not take focus, and does not report
        // outside touches.
        isClippingEnabled = false
        isFocusable = false
        isOutsideTouchable = false

        contentView = parentView
        width = ViewGroup.LayoutParams.MATCH_PARENT
        // With no notch the status bar height is added back. For example, screenHeight 2000,
        // dip2px(155f) 465 and status bar 72 give 1607.
        height = if (JalveTecApplication.getInstance().hasNotch) ViewUtils.screenHeight - ViewUtils.dip2px(155f) - ValueOf.NotchScreen.MARGIN_TOP else ViewUtils.screenHeight - ViewUtils
            .dip2px(155f) + ViewUtils.getStatusBarHeight()
        animationStyle = R.style.slide_enter
        setBackgroundDrawable(ColorDrawable(Color.parseColor("#00000000")))

        parentView?.findViewById<CreativeElementView>(R.id.elementElementView)?.apply {
            // Layout params are adjusted before the transforms, so scale and translation apply to
            // the reshaped view.
            setOptimized(this)

            scaleX = values[0]
            scaleY = values[1]
            translationX = values[2]
            translationY = values[3]

        }
    }

    /**
     * Every click, whatever its source view, closes the popup.
     */
    override fun onClick(v: View?) {
        dismiss()
    }

    private fun setOptimized(view:View) {
        // For non-vertical templates the element gets zero height and a 9:16 dimension ratio, and
        // ConstraintLayout derives its size from that ratio. Non-ConstraintLayout params are left
        // unchanged.
        if (SceneEntitySetMgr.mTemplateModel.optimized != ValueOf.TemplateOptimized.vertical) {
            val layoutParams = view.layoutParams
            if (layoutParams is ConstraintLayout.LayoutParams) {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = 0
                layoutParams.topMargin = ViewUtils.dip2px(160f)
                layoutParams.dimensionRatio = "W,9:16"
                layoutParams.leftMargin = ViewUtils.dip2px(0f)
                layoutParams.rightMargin = ViewUtils.dip2px(0f)
            }
        } else {
            // Vertical templates only get the notch top margin, and the cast here is
            // unconditional.
            if (JalveTecApplication.getInstance().hasNotch) {
                val layoutParams: ConstraintLayout.LayoutParams = view.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.topMargin = ValueOf.NotchScreen.MARGIN_TOP
            }
        }
    }

}
