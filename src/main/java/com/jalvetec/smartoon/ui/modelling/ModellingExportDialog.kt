/*
 * Configured by chaining icon and callback before showing; both only store values that init and
 * the click handlers read later, so icon must be set before the view is created. Save and use run
 * their callback and then dismiss, while the close button only dismisses. Every dismissal then
 * runs the close callback from onDismiss.
 */
package com.jalvetec.smartoon.ui.modelling

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.smartoon.R
import kotlinx.android.synthetic.main.layout_modelling_export_dialog.*

/**
 * Shows one rendered action and offers to save the GIF or use its picture as the profile picture.
 */
class ModellingExportDialog : BaseDialogFragment(), View.OnClickListener {

    // Every callback defaults to a no-op, so any that is never set does nothing.
    private var saveCallBack: () -> Unit = {}
    private var useCallBack: () -> Unit = {}
    private var closeCallBack: () -> Unit = {}
    // When no path is set, the content image is left empty.
    private var icon: String? = null

    override fun getResId(): Int {
        return R.layout.layout_modelling_export_dialog
    }

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
        setAnimationStyle(R.style.Base_Animation_AppCompat_Dialog)
        setBackgroundRes(R.color.translucent_dark)
        builder.setOutSideFinish(true)
    }

    override fun init(savedInstanceState: Bundle?) {
        iv_export_bg.round(4f, Color.parseColor("#f8f8f8"))
        tv_export_save.round(2f, Color.parseColor("#d20000"))
        tv_export_use.round(2f, Color.parseColor("#d20000"))
        tv_export_save.setOnClickListener(this)
        tv_export_use.setOnClickListener(this)
        iv_export_close.setOnClickListener(this)
        // The GIF is rewritten in place on every render, so no cached copy may be shown.
        icon?.let {
            Glide.with(this).load(it).apply(RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)).into(iv_export_content)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_export_save -> saveCallBack()
            R.id.tv_export_use -> useCallBack()
        }
        // Every click ends here, so tapping save runs saveCallBack and then, via onDismiss,
        // closeCallBack.
        dismissAllowingStateLoss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        closeCallBack()
    }

    // Replaces all three callbacks at once: calling it again with only save resets use and close
    // to no-ops.
    fun callback(save: () -> Unit = {}, use: () -> Unit = {}, close: () -> Unit = {}): ModellingExportDialog {
        saveCallBack = save
        useCallBack = use
        closeCallBack = close
        return this
    }

    fun icon(path: String): ModellingExportDialog {
        icon = path
        return this
    }
}
