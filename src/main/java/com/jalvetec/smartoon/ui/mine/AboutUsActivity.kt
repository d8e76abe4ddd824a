/*
 * Shows an about page with a white, steep status bar, a label with the app version and an
 * underlined privacy-policy link that opens the privacy page. The version label also acts as a
 * hidden tap counter that opens DevelopActivity. When the page is destroyed, the cached text lines
 * held by TextLineUtils are cleared.
 */
package com.jalvetec.smartoon.ui.mine

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import com.jalvetec.framework.utils.AppUtils
import com.jalvetec.framework.utils.TextLineUtils
import com.jalvetec.framework.utils.function.click
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.utils.goPrivacy
import kotlinx.android.synthetic.main.activity_about_us.*

class AboutUsActivity : BaseActivity<IBasePresenter>() {

    // Taps since the developer page was last opened. It is set back to 0 after each launch, so
    // seven more taps are needed to open it again. It is an instance field, so a recreated
    // activity starts again from 0.
    var developCount = 0

    override fun getResId(): Int {
        return R.layout.activity_about_us
    }

    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setSteep(true)
    }

    override fun init(savedInstanceState: Bundle?) {
        toolbar_bottom_line.setVisible(true)
        // Joins the label text, a space and the version name into one CharSequence.
        tv_version_name.text = TextUtils.concat(getString(R.string.about_us_version_info), " ", AppUtils.getAppVersionName())
        // Seven taps on the version label open the developer page
        tv_version_name.setOnClickListener {
            developCount ++
            if (developCount >= 7) {
                startActivity(Intent(this@AboutUsActivity, DevelopActivity::class.java))
                developCount = 0
            }
        }
        // Sets the underline flag on the link's paint so the link text is drawn underlined.
        tv_privacy_policy.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tv_privacy_policy.click {
            this@AboutUsActivity.goPrivacy()
        }
    }

    override fun getPageName(): String {
        return "关于我们页"
    }

    override fun onDestroy() {
        super.onDestroy()
        TextLineUtils.clearTextLineCache()
    }
}
