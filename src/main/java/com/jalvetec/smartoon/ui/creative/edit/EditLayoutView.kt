/*
 * A panel of four layer buttons that turns each click into a call on the edit callback: bring to
 * top, send to bottom, flip and replace. The owner must hand in the callback through
 * setOnEditCallback and call updateInfo whenever the selected sprite changes, because the flip and
 * replace buttons are only enabled or disabled there.
 */
package com.jalvetec.smartoon.ui.creative.edit

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import kotlinx.android.synthetic.main.widget_item_edit_layout.view.*

/**
 * 编辑图层
 */
class EditLayoutView@JvmOverloads constructor(ctx: Context,
                 attributeSet: AttributeSet? = null,
                 defStyle: Int = 0) : FrameLayout(ctx, attributeSet, defStyle), View.OnClickListener {

    // Stays null until setOnEditCallback is called; while it is null, every click is dropped by
    // the ?. calls in onClick.
    private var editCallback: CreativeFragment.EditCallback? = null

    init {
        LayoutInflater.from(ctx).inflate(R.layout.widget_item_edit_layout, this, true)
        btn_set_top.setOnClickListener(this)
        btn_set_bottom.setOnClickListener(this)
        btn_flip.setOnClickListener(this)
        btn_replace.setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_set_bottom ->
                editCallback?.setBottom()
            R.id.btn_set_top ->
                editCallback?.setTop()
            // This panel always requests a flip with the argument 0.
            R.id.btn_flip ->
                editCallback?.flip(0)
            R.id.btn_replace ->
                editCallback?.replace()
        }

    }

    fun setOnEditCallback(callback: CreativeFragment.EditCallback?) {
        editCallback = callback
    }

    // Reads the sprite currently selected in SceneEntitySetMgr; if none is selected, the buttons
    // keep whatever state they already had.
    fun updateInfo() {
        val sprite = SceneEntitySetMgr.getCurrentSprite()
        sprite?.run {
            // Text sprites cannot be flipped or replaced from here, so both buttons get the
            // disabled icons and light gray labels and are disabled, which stops their clicks from
            // reaching onClick.
            if (sprite is TextSprite) {
                btn_flip.setImageResource(R.drawable.ic_flip_unable)
                btn_replace.setImageResource(R.drawable.ic_replace_unable)
                tv_flip.setTextColor(Color.parseColor("#e0e0e0"))
                tv_replace.setTextColor(Color.parseColor("#e0e0e0"))
                btn_flip.isEnabled = false
                btn_replace.isEnabled = false
            } else {
                btn_flip.setImageResource(R.drawable.ic_flip_selector)
                btn_replace.setImageResource(R.drawable.ic_replace_selector)
                tv_flip.setTextColor(resources.getColor(R.color.text_color_gray))
                tv_replace.setTextColor(resources.getColor(R.color.text_color_gray))
                btn_flip.isEnabled = true
                btn_replace.isEnabled = true
            }
        }

    }

}
