package com.jalvetec.smartoon.ui.template.popupWinodws

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.jalvetec.business.data.StyleData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.smartoon.ui.creative.popupWindows.BasePopupWindows
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The style of a new blank project, one button per style of the server (home/style); back returns to
 * the step before.
 */
class ChooseTemplateStyleWindows(context: Context, private val listener: IChooseTemplateListener) :
        BasePopupWindows(context) {

    interface IChooseTemplateListener {
        fun onStyleChoose(styleId: Int)

        fun onBackClick() {}
    }

    private val styles = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private var disposable: Disposable? = null

    init {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        val padding = ViewUtils.dip2px(16f)
        contentView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(padding, padding, padding, padding)
            addView(row(context, "<  Back") {
                dismiss()
                listener.onBackClick()
            })
            addView(styles)
        }
        disposable = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.HomeApi::class.java)
                .getStyle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result -> result.data.forEach { addStyle(context, it) } }, {
                    ToastUtils.show("Loading data failed")
                })
    }

    private fun addStyle(context: Context, style: StyleData) {
        styles.addView(row(context, style.name) {
            dismiss()
            listener.onStyleChoose(style.id)
        }.apply { gravity = Gravity.CENTER })
    }

    private fun row(context: Context, label: String, click: () -> Unit) = TextView(context).apply {
        val padding = ViewUtils.dip2px(12f)
        setPadding(padding, padding, padding, padding)
        text = label
        textSize = 15f
        setTextColor(Color.parseColor("#323232"))
        setOnClickListener { click() }
    }

    override fun dismiss() {
        disposable?.dispose()
        super.dismiss()
    }
}
