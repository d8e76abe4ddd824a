/*
 * Image view that acts as a back button: it falls back to the default back icon, pads itself by
 * 10dp, and on click asks a hosting Activity to handle back.
 */
package com.jalvetec.smartoon.ui.common.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.dp2px

class BackView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
): AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        // Keeps an image already set from XML attributes.
        if (drawable == null) {
            setImageResource(R.drawable.btn_back_normal)
        }
        val dp10 = context.dp2px(10f)
        setPadding(dp10, dp10, dp10, dp10)
        setOnClickListener {
            // A wrapped context is not an Activity, so the click then does nothing.
            if (context is Activity) {
                context.onBackPressed()
            }
        }
    }
}
