/*
 * Shows the de-watermark privilege page, made of a rules dialog and three task items (app store,
 * share works, share app), each filled by initItem from a title, a content string and a done flag.
 * init sets up the dialog and the item clicks once. onResume refreshes the privilege time text and
 * rebuilds the share-app item without a click handler, so its label and color follow the current
 * task state while the listener from init stays. The share-works item sets sIsClickShareWorks and
 * returns RESULT_OK to the caller, and the share-app item opens a share page for the app download
 * URL.
 */
package com.jalvetec.smartoon.ui.mine

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.computeDisWithScreenW
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.function.measureText
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.function.roundHeight
import com.jalvetec.framework.utils.function.updateWH
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.utils.dialog
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.gotoShareUrl
import kotlinx.android.synthetic.main.activity_privilege.*
import kotlinx.android.synthetic.main.activity_privilege.view.*

class MinePrivilegeActivity : BaseActivity<IBasePresenter>() {

    @SuppressLint("SetTextI18n")
    override fun init(savedInstanceState: Bundle?) {
        privilege_content_layout.round(5f)
        title_bar_title_tv.text = getString(R.string.dewatermark)

        privilege_rule.roundHeight(getResColor(R.color.colorAccent))
        privilege_rule.click {
            // Both sides of the dialog are computed by computeDisWithScreenW against 375, the same
            // way as the close button below.
            dialog(this, R.layout.dialog_privilege_rule,
                    computeDisWithScreenW(375, 256),
                    computeDisWithScreenW(375, 280)){ view, dlg ->
                view.findViewById<View>(R.id.bg_view).round(5f)
                val textPair = measureText("2.到期后可再次参与分享活动，继续获得", view.findViewById<TextView>(R.id.content_tv).paint)
                view.findViewById<TextView>(R.id.content_tv).updateWH(textPair[0])  //内容宽度取这一行文字的宽度

                val closeWH = computeDisWithScreenW(375, 52)
                // Using one value for width and height keeps the close icon square; tapping it
                // only dismisses this dialog.
                view.findViewById<ImageView>(R.id.close_img).updateWH(closeWH, closeWH)
                view.findViewById<ImageView>(R.id.close_img).click {
                    dlg.dismiss()
                }
            }.show()
        }

        val appStoreView = findViewById<View>(R.id.privilege_app_store)
        // This item passes a fixed tip text, so initItem shows that text instead of the got/get
        // labels, and the true flag makes its color thin_gray.
        initItem(appStoreView, R.string.privilege_app_store, R.string.privilege_app_store_content, true, getS(R.string.end)) {
        }

        val shareWorksView = findViewById<View>(R.id.privilege_share_works)
        initItem(shareWorksView, R.string.privilege_share_works, R.string.privilege_share_works_content, isDoTask(PrivilegeKey.SHARE_WORKS)) {
            // The state is checked at tap time, not taken from setup, so a task that is already
            // done makes the tap do nothing.
            if(isDoTask(PrivilegeKey.SHARE_WORKS))
                return@initItem
            sIsClickShareWorks = true
            // The flag is set before the result and the close, so it is already in place when the
            // launching screen handles RESULT_OK.
            setResult(Activity.RESULT_OK)
            onBackPressed()
        }

        val shareAppView = findViewById<View>(R.id.privilege_share_app)
        initItem(shareAppView, R.string.privilege_share_app, R.string.privilege_share_app_content, isDoTask(PrivilegeKey.SHARE_APP)) {
            if(isDoTask(PrivilegeKey.SHARE_APP))
                return@initItem
            // Leaves for the share page; coming back triggers onResume, which rebuilds this item's
            // label and color.
            gotoShareUrl(this, url = UrlHelper.getAppDownload(),
                    title = getS(R.string.share_privilege_title),
                    description = getString(R.string.share_privilege_des))

        }

    }

    // A click listener is attached only when click is non-null, so calling this again without
    // click, as onResume does, keeps the earlier listener. The label is getTipText when isValid
    // passes, otherwise the already-got or get string chosen by isDoTask.
    private fun initItem(view: View, title: Int, content: Int, isDoTask: Boolean, getTipText: String? = null, click: (() -> Unit)? = null) {
        view.item_privilege_title_tv.setText(title)
        view.item_privilege_content_tv.setText(content)
        click?.let { function ->
            view.item_privilege_get_tv.click {
                function.invoke()
            }
        }
        view.item_privilege_get_tv.roundHeight(getResColor(R.color.colorAccent))
        view.item_privilege_get_tv.text = if(getTipText.isValid()) getTipText!! else
            getS(if (isDoTask) R.string.already_privilege_get else R.string.privilege_get)
        // This call comes after the accent call above, so the final color follows isDoTask:
        // thin_gray when done, accent otherwise.
        view.item_privilege_get_tv.roundHeight(if (isDoTask) getResColor(R.color.thin_gray) else getResColor(R.color.colorAccent))
    }

    private fun updatePrivilegeTime(){
        // This runs from onResume, so the remaining time is rebuilt from getTotalShareTime each
        // time the page comes back to the front.
        privilege_time.text = getString(R.string.privilege_time, getTotalShareTime())
    }

    override fun onResume() {
        super.onResume()
        saveUserMarketScore()
        updatePrivilegeTime()
        val shareAppView = findViewById<View>(R.id.privilege_share_app)
        initItem(shareAppView, R.string.privilege_share_app, R.string.privilege_share_app_content, isDoTask(PrivilegeKey.SHARE_APP))
    }

    override fun getResId() = R.layout.activity_privilege

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.steep = true
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
