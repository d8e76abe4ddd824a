package com.android.guide

import android.app.Activity
import com.android.guide.core.Builder

/**
 * Entry to the guide layer: `NewbieGuide.with(activity)...build().show()`.
 */
object NewbieGuide {
    @JvmStatic
    fun with(activity: Activity?): Builder = Builder(activity)
}
