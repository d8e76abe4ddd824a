/*
 * Hosts a SharePosterFragment that receives this activity's intent extras, and lets the top-right
 * button pick a gallery image cropped to a fixed aspect ratio. The direction extra sets the crop
 * height. A successful crop sends its path back to the caller with a type of 1, and the activity
 * finishes.
 */
package com.jalvetec.smartoon.ui.share

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import kotlinx.android.synthetic.main.activity_share_poster.*

/**
 * 分享制作好的海报
 */

class SharePosterActivity:BaseActivity<BasePresenter>(),View.OnClickListener {

    // Adds a transparent status bar on top of the base configuration; getStatusBarColor supplies
    // white.
    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setStatusBarTransparent(true)
    }

    override fun getResId(): Int = R.layout.activity_share_poster

    override fun init(savedInstanceState: Bundle?) {
        tv_topback_right.setOnClickListener(this)
        iv_topbar_back.setOnClickListener { onBackPressed() }
        val fragment = SharePosterFragment()
        // The fragment gets the same extras bundle this activity was started with.
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_layout, fragment).commit()
    }

    // Read lazily on the first tap; a missing extra counts as vertical.
    val direction by lazy { intent.extras.getInt("direction",ValueOf.TemplateOptimized.Orientation.Vertical.value) }

    override fun onClick(v: View) {
        when(v){
            tv_topback_right -> {
                // Vertical works crop at 750:392 and any other direction at 750:634.
                val height = if(direction == ValueOf.TemplateOptimized.Orientation.Vertical.value) 392 else 634
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .freeStyleCropEnabled(false)
                    .isShowOverlay(true)
                    .withAspectRatio(750, height)
                    .forResult(188)
            }
        }
    }

    override fun getStatusBarColor(): Int = Color.WHITE

    // Only an OK result for request 188, the one sent from onClick, is handled; cancellations and
    // other codes leave the activity open.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(resultCode) {
            Activity.RESULT_OK -> {
                when(requestCode){
                    188 -> {
                        // Uses the cutPath of the first item in the returned list.
                        val path = PictureSelector.obtainMultipleResult(data)[0].cutPath
                        setResult(Activity.RESULT_OK, Intent().apply {
                            putExtra("path",path)
                            putExtra("type",1)
                        })
                        finish()
                    }
                }
            }
        }
    }
}
