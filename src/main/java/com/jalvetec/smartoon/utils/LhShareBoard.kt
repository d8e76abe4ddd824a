/*
 * Shows a share panel over a translucent background for the ShareData passed in the intent.
 * Tapping a channel logs a click event when the page is valid, then hands the data and channel to
 * ShareHelper. That helper's success, cancel and error callbacks report the result as an event,
 * and it also receives every activity result. For single videos that allow it, a download button
 * posts a VideoDownload on RxBus and closes the board.
 */
package com.jalvetec.smartoon.utils

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.jalvetec.business.data.rxevent.VideoDownload
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.function.roundHeight
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import kotlinx.android.synthetic.main.activity_share.*

open class LhShareBoard : BaseActivity<IBasePresenter>() {

    // Read lazily on first access. It throws if the intent has no extras or if "share_data" is not
    // a ShareData, so callers must always supply it.
    protected val shareData: ShareData by lazy { intent.extras!!.getSerializable("share_data") as ShareData }
    // Built lazily, so the callbacks are registered once. All three outcomes report the channel,
    // the page and the video id, or an empty id when the data is not a video.
    private val shareHelper by lazy {
        ShareHelper(this).apply {
            onSuccess {
                eventCallback("callback_video_share_from_id", "success", it,
                        shareData.page, if (shareData is ShareVideoData) (shareData as ShareVideoData).videoId else "")
            }
            onCancel {
                eventCallback("callback_video_share_from_id", "failure", it,
                        shareData.page, if (shareData is ShareVideoData) (shareData as ShareVideoData).videoId else "")
            }
            // The second argument is ignored, so an error is reported as "failure", just like a
            // cancel.
            error1 = { share_media, _ ->
                eventCallback("callback_video_share_from_id", "failure", share_media,
                        shareData.page, if (shareData is ShareVideoData) (shareData as ShareVideoData).videoId else "")
            }
        }
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.hideNavigation = true
        activityConfig.statusBarTransparent = true
    }

    override fun getResId(): Int {
        return R.layout.activity_share
    }

    override fun getStatusBarColor(): Int {
        return 0
    }

    override fun init(savedInstanceState: Bundle?) {
        out_layout.click {
            onBackPressed()
        }
        // The button is shown only for video data that is not a group and has showDownload set.
        // Otherwise it keeps its layout visibility.
        if (shareData is ShareVideoData && !(shareData as ShareVideoData).isGroup && (shareData as ShareVideoData).showDownload) {
            download_tv.roundHeight(parseColor("#D20000"))
            download_tv.setVisible(true)
            download_tv.click {
                // The download itself is left to RxBus subscribers. This board only posts the id
                // and closes.
                RxBus.getDefault().post(VideoDownload((shareData as ShareVideoData).videoId))
                onBackPressed()
            }
        }
        initShareView(share_layout) {
            Log.d(TAG, "share page ${shareData.page}: ")
            // The click event is skipped when the page is invalid, but the share below still runs.
            if (shareData.page.isValid()) {
                eventU("click_video_share_from_id", hashMapOf<String, String>().apply {
                    put("channel", it.getShareChannel())
                    put("page_name", shareData.page)
                    if (shareData is ShareVideoData) {
                        put("key_id", (shareData as ShareVideoData).videoId)
                    }
                })
            }
            shareItem(shareHelper, it)
        }
        root_layout.background = getDrawable(R.color.translucent_dark)
    }

    private fun shareItem(shareHelper: ShareHelper, shareMedia: SHARE_MEDIA) {
        shareHelper.doShare(shareData, shareMedia)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passed on after the base handling, so ShareHelper sees every result returned to this
        // activity.
        shareHelper.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        // Set in onPause, so the bottom dialog animations apply to the transition pending as the
        // board leaves.
        overridePendingTransition(R.anim.dialog_enter_bottom_anim, R.anim.dialog_exit_bottom_anim)
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
