package com.jalvetec.laihuabase.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * 一句提示、取消和确定两个按钮的对话框；按钮先关闭对话框再回调
 */
class CommonDialogFragment : DialogFragment() {

    private var tips: String? = null
    private var leftClick: (() -> Unit)? = null
    private var rightClick: (() -> Unit)? = null

    fun tips(tips: String): CommonDialogFragment {
        this.tips = tips
        return this
    }

    fun callback(left: (() -> Unit)?, right: (() -> Unit)?): CommonDialogFragment {
        leftClick = left
        rightClick = right
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // 重建后提示和回调已丢失，不再显示
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setMessage(tips)
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                dismissAllowingStateLoss()
                leftClick?.invoke()
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                dismissAllowingStateLoss()
                rightClick?.invoke()
            }
            .create()
    }
}
