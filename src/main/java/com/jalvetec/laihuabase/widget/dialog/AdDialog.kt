/*
 * Shows an ad image, loaded from the "url" argument, in a dialog with rounded corners and a close
 * button. A tap on the image runs the action set through callback(), and the close button
 * dismisses the dialog.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.android.laihuabase.R
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.laihuabase.utils.loadImage

class AdDialog : BaseDialogFragment(), View.OnClickListener {

    /**
     * Set through callback(); a tap on the image does nothing while it is unset, such as
     * after the dialog is recreated.
     */
    lateinit var imageClick:()->Unit

    override fun getResId() = R.layout.dialog_ad

    /**
     * Returns the dialog so calls can be chained; with no argument, a tap on the image does
     * nothing.
     */
    fun callback(img:() -> Unit = {}):AdDialog{
        imageClick = img
        return this
    }

    override fun init(savedInstanceState: Bundle?) {
        // The dialog throws here if it is shown without arguments.
        val url = arguments!!.getString("url")
        view!!.findViewById<ImageView>(R.id.iv_ad_dialog_img).round(10f)
        view!!.findViewById<ImageView>(R.id.iv_ad_dialog_img).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iv_ad_dialog_close).setOnClickListener(this)
        loadImage(url, view!!.findViewById(R.id.iv_ad_dialog_img))
    }

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
    }

    override fun onClick(v: View?) {
        v?.let {
            when(it.id){
                // Allowing state loss lets the dismissal go through even after the host has saved
                // its state.
                R.id.iv_ad_dialog_close -> dismissAllowingStateLoss()
                R.id.iv_ad_dialog_img -> if (::imageClick.isInitialized) imageClick.invoke()
            }
        }
    }
}
