/*
 * Inflates layout_upload_view with no parent and adds the result as a child, so the layout root's
 * XML layout params are dropped.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.laihuabase.R

class UploadTopView(context: Context, attr: AttributeSet) : ConstraintLayout(context, attr) {
    init {
        val uploadView = LayoutInflater.from(context).inflate(R.layout.layout_upload_view,null,true)
        addView(uploadView)
    }
}
