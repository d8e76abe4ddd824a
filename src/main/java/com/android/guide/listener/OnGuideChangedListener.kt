package com.android.guide.listener

import com.android.guide.core.Controller

interface OnGuideChangedListener {
    fun onShowed(controller: Controller?)

    fun onRemoved(controller: Controller?)
}
