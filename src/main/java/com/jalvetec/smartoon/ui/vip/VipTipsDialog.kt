/*
 * Shows a VIP tip with cancel and OK buttons. Texts and a lowered background are set through
 * chained setters before the dialog is shown, and init applies them once the view exists.
 * newDialog makes OK open PurchaseVIPActivity for a result, tagged with the request code and
 * source. When that result returns, the dialog dismisses itself and passes the result on only if
 * the request code matches. Cancel and back dismiss at once, but OK alone never dismisses.
 */
package com.jalvetec.smartoon.ui.vip

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.smartoon.R
import com.orhanobut.logger.Logger

class VipTipsDialog: BaseDialogFragment() , View.OnClickListener {

    private lateinit var cancelCallBack: ()->Unit
    private lateinit var okCallBack: ()->Unit
    /**
     * Only result() sets this, so onActivityResult must check it is initialized before calling it.
     */
    private lateinit var resultCallBack: (resultCode: Int, data: Intent?) -> Unit
    private var strTips: String? = null
    private var strOk: String? = null
    private var upStyle = false
    private var strCancel: String? = null
    /**
     * Only newDialog changes this from -1, so other dialogs match a returned request code only
     * when that code is also -1.
     */
    private var requestCode: Int = -1
    override fun getResId(): Int {
        return R.layout.dialog_vip_tips
    }

    override fun init(savedInstanceState: Bundle?) {
        view!!.findViewById<TextView>(R.id.tv_cancel).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.tv_ok).setOnClickListener(this)

        // Null texts keep the layout's own text, so the setters take effect only if called before
        // init runs.
        strTips?.run {
            view!!.findViewById<TextView>(R.id.tv_content).text = this
        }
        strOk?.run {
            view!!.findViewById<TextView>(R.id.tv_ok).text = this
        }
        strCancel?.run {
            view!!.findViewById<TextView>(R.id.tv_cancel).text = this
        }
        // The background image moves down by 100 dp, converted to pixels. The cast needs the
        // image's parent to be a ConstraintLayout.
        if (upStyle) {
            val ivDialogBg = view!!.findViewById<ImageView>(R.id.iv_dialog_bg)
            val layoutParams = ivDialogBg.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = dip2px(100f);
            ivDialogBg.layoutParams = layoutParams;
        }
    }

    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
        animationStyle = R.style.Base_Animation_AppCompat_Dialog
        backgroundRes = R.color.translucent_dark
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.tv_cancel -> {
                if (::cancelCallBack.isInitialized) {
                   cancelCallBack.invoke()
                }
                dismissAllowingStateLoss()
            }
            // Unlike cancel, this branch leaves the dialog open. In the newDialog flow it closes
            // only when onActivityResult runs.
            R.id.tv_ok -> {
                if (::okCallBack.isInitialized) {
                    okCallBack.invoke()
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back press is routed to dismissAllowingStateLoss instead of the default cancel handling.
        return object : Dialog(activity!!, theme) {
            override fun onBackPressed() {
                dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Both defaults are no-ops, so after one call both callbacks count as initialized, and a later
     * call replaces both.
     */
    fun callback(cancel: () -> Unit = {}, ok: () -> Unit = {}): VipTipsDialog {
        this.cancelCallBack = cancel
        this.okCallBack = ok
        return this
    }

    fun result(result: (resultCode: Int, data: Intent?) -> Unit = { _, _ -> }): VipTipsDialog {
        this.resultCallBack = result
        return this
    }

    fun tips(tips: String): VipTipsDialog {
        strTips = tips
        return this
    }

    fun cancel(tips: String): VipTipsDialog {
        strCancel = tips
        return this
    }

    fun ok(tips: String): VipTipsDialog {
        strOk = tips
        return this
    }

    fun hideSystemUI(hideSystemUI: Boolean): VipTipsDialog {
        this.builder.setHideSystemUI(hideSystemUI)
        return this
    }

    fun setUpStyle(upStyle: Boolean): VipTipsDialog {
        this.upStyle = upStyle
        return this
    }

    companion object {
        fun newDialog(requestCode: Int, source: String, result: (resultCode: Int, data: Intent?) -> Unit) : VipTipsDialog {
            val vipTipsDialog = VipTipsDialog()
            vipTipsDialog.requestCode = requestCode
            vipTipsDialog.callback(ok = {
                vipTipsDialog.run {
                    // The activity is started from this fragment, so its result comes back to this
                    // fragment's onActivityResult.
                    startActivityForResult(Intent(context, PurchaseVIPActivity::class.java).putExtras(bundleOf("source" to source)), requestCode)
                }
            }).result(result)
            return vipTipsDialog
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Dismissal happens for every result, so a mismatched request code still closes the dialog
        // and is only logged.
        dismissAllowingStateLoss()
        // 如果回调未绑定，应该要忽略
        if (!this::resultCallBack.isInitialized) return
        if (requestCode == this.requestCode) {
            resultCallBack.invoke(resultCode , data)
        } else {
            Logger.t("VipTipsDialog").d("onActivityResult requestCode = $requestCode")
        }
    }
}
