package com.android.guide.model

import androidx.annotation.LayoutRes
import com.android.guide.listener.OnLayoutInflatedListener

/**
 * One page of a guide: its layout, the views in it that move the guide on, and whether a tap
 * anywhere does too.
 */
class GuidePage {
    companion object {
        @JvmStatic
        fun newInstance() = GuidePage()
    }

    internal var layoutRes = 0
    internal var dismissIds = IntArray(0)
    internal var everywhereCancelable = true
    internal var layoutInflatedListener: OnLayoutInflatedListener? = null

    fun setLayoutRes(@LayoutRes resId: Int, vararg dismissIds: Int) = apply {
        layoutRes = resId
        this.dismissIds = dismissIds
    }

    fun setEverywhereCancelable(cancelable: Boolean) = apply { everywhereCancelable = cancelable }

    fun setOnLayoutInflatedListener(listener: OnLayoutInflatedListener) = apply { layoutInflatedListener = listener }
}
