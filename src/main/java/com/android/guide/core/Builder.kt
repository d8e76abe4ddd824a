package com.android.guide.core

import android.app.Activity
import com.android.guide.listener.OnGuideChangedListener
import com.android.guide.model.GuidePage

/**
 * Collects the guide's pages and settings for a [Controller].
 */
class Builder(internal val activity: Activity?) {
    internal var label: String = ""
    internal var alwaysShow = false
    internal var countDown = true
    internal var listener: OnGuideChangedListener? = null
    internal val pages = mutableListOf<GuidePage>()

    /** The name under which a guide is remembered as shown. */
    fun setLabel(label: String) = apply { this.label = label }

    /** With false the guide shows only once per label. */
    fun alwaysShow(always: Boolean) = apply { alwaysShow = always }

    /** With true each page moves on by itself after [Controller.COUNT_DOWN_MILLIS]. */
    fun countDown(countDown: Boolean) = apply { this.countDown = countDown }

    fun setOnGuideChangedListener(listener: OnGuideChangedListener) = apply { this.listener = listener }

    fun addGuidePage(page: GuidePage) = apply { pages.add(page) }

    fun build() = Controller(this)
}
