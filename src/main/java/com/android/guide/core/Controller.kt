package com.android.guide.core

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

/**
 * Shows the guide's pages one after another in a layer over the activity's decor view. A tap on
 * the layer (when the page allows it) or on one of the page's dismiss views moves to the next
 * page; after the last one the layer goes.
 */
class Controller(private val builder: Builder) {
    companion object {
        const val COUNT_DOWN_MILLIS = 5000L
        private const val SP_NAME = "NewbieGuide"
        private const val BACKGROUND = 0xB2000000.toInt()
    }

    private var layer: RelativeLayout? = null
    private var current = -1
    private val next = Runnable { showPage(current + 1) }

    fun show() {
        val activity = builder.activity ?: return
        if (activity.isFinishing || layer != null || builder.pages.isEmpty()) return
        val sp = activity.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        if (!builder.alwaysShow && sp.getBoolean(builder.label, false)) return
        sp.edit().putBoolean(builder.label, true).apply()
        val decor = activity.window.decorView as ViewGroup
        layer = RelativeLayout(activity).apply {
            setBackgroundColor(BACKGROUND)
            isClickable = true
        }
        decor.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        showPage(0)
        builder.listener?.onShowed(this)
    }

    private fun showPage(index: Int) {
        val layer = layer ?: return
        layer.removeCallbacks(next)
        if (index >= builder.pages.size) {
            remove()
            return
        }
        current = index
        val page = builder.pages[index]
        layer.removeAllViews()
        val view = LayoutInflater.from(layer.context).inflate(page.layoutRes, layer, false)
        layer.addView(view)
        for (id in page.dismissIds) {
            view.findViewById<View>(id)?.setOnClickListener { showPage(current + 1) }
        }
        layer.setOnClickListener(if (page.everywhereCancelable) View.OnClickListener { showPage(current + 1) } else null)
        layer.isClickable = true
        page.layoutInflatedListener?.onLayoutInflated(view, this)
        if (builder.countDown) layer.postDelayed(next, COUNT_DOWN_MILLIS)
    }

    /**
     * Takes the layer off; returns whether a guide was showing.
     */
    fun remove(): Boolean {
        val layer = layer ?: return false
        layer.removeCallbacks(next)
        (layer.parent as? ViewGroup)?.removeView(layer)
        this.layer = null
        current = -1
        builder.listener?.onRemoved(this)
        return true
    }
}
