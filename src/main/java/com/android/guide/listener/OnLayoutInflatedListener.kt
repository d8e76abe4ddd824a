package com.android.guide.listener

import android.view.View
import com.android.guide.core.Controller

interface OnLayoutInflatedListener {
    fun onLayoutInflated(view: View, controller: Controller)
}
