/*
 * Lets the user name a recording, then queues it for cloud upload and closes with RESULT_OK. The
 * file path and duration come from the launching intent's extras. An input filter limits what can
 * be typed, and an empty name falls back to a timestamped default. Every close plays the same
 * slide animation.
 */
package com.jalvetec.smartoon.ui.share.record

import android.app.Activity
import android.os.Bundle
import android.text.InputFilter
import android.view.View
import com.jalvetec.business.data.UploadCloudData
import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.share.UploadShareMgr
import kotlinx.android.synthetic.main.activity_edit_record_filename.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.regex.Pattern

class EditRecordFileNameActivity : BaseActivity<BasePresenter>(), View.OnClickListener {
    override fun onClick(v: View) {
        when (v) {
            btnBack -> onBackPressed()
            btn_upload -> upload()
        }
    }

    private fun upload() {
        val saveName: String
        if (et_name.text.toString().isEmpty()) {
            // The default is "录音" plus a 12-digit timestamp to the minute, so saveName is never
            // empty after this branch.
            saveName = "录音" + SimpleDateFormat("yyyyMMddHHmm")
                .format(Date(System.currentTimeMillis()))
        } else {
            saveName = et_name.text.toString()
        }
        // A missing duration becomes 0.
        val duration = intent.extras.getInt("duration", 0)
        val filePath = intent.extras.getString("filePath")

        if (saveName.isEmpty()) {
            ToastUtils.show("Please named the record")
            return
        }

        val uploadCloudData = UploadCloudData(filePath, duration.toLong(), name = saveName, musicType = 1)

        // The recording is only queued here; the activity closes without waiting for the upload.
        UploadShareMgr.getInstance().addUpload(uploadCloudData)

        setResult(Activity.RESULT_OK)
        finish()
    }


    /**
     * Overriding finish applies the animation to both back and upload exits.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.anim_enter_left, R.anim.anim_exit_right)
    }

    override fun init(savedInstanceState: Bundle?) {
        //只允许输入字母、数字、下划线和汉字，最多12个字符
        et_name.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
            val pattern = "[a-zA-Z0-9_\\u4e00-\\u9fa5]+"
            // Only the inserted chunk is checked. A paste with any disallowed character is dropped
            // whole because the filter returns "", and a matching chunk is kept as is.
            // LengthFilter then caps the text at 12.
            if (Pattern.compile(pattern).matcher(source.subSequence(start, end)).matches()) {
                source.subSequence(start, end)
            } else {
                ""
            }
        }, InputFilter.LengthFilter(12))
        btnBack.setOnClickListener(this)

        // The status bar is transparent, so the back button is pushed down by its height to stay
        // visible.
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
        btnBack.setPadding(
            btnBack.paddingLeft,
            statusBarHeight,
            btnBack.paddingRight,
            btnBack.paddingBottom
        )
        btn_upload.setOnClickListener(this)
    }

    override fun getResId() = R.layout.activity_edit_record_filename

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setHideNavigation(true)
        activityConfig.setStatusBarTransparent(true)
        activityConfig.setPortraitScreenOrientation(true)
    }
}
