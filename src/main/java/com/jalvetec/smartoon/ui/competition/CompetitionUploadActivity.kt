/*
 * Hosts the competition upload fragment under a toolbar whose right-hand "next" button moves to
 * EditInfoActivity. On a tap, the activity reads the fragment's curCheck and passes it in the
 * "local_video" extra. While curCheck is null the tap does nothing. The layout from getResId must
 * supply the toolbar views and the competition_upload_fragment for init to work.
 */
package com.jalvetec.smartoon.ui.competition

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R

class CompetitionUploadActivity : BaseActivity<BasePresenter>() {

    override fun init(savedInstanceState: Bundle?) {
        mPresenter = BasePresenter()

        findViewById<ImageView>(R.id.title_bar_back_img).run {
            setImageResource(R.drawable.btn_back_normal)
        }
        findViewById<ConstraintLayout>(R.id.toolbarLayout).run {
            setBackgroundColor(getResColor(R.color.colorPrimary))
        }

        findViewById<TextView>(R.id.title_bar_right_tv).run {
            text = getS(R.string.common_next)
        }
        findViewById<TextView>(R.id.title_bar_right_tv).setTextColor(Color.WHITE)
        // The plain cast requires the fragment with this id to exist and be a
        // CompetitionUploadFragment. Otherwise the tap throws instead of being ignored.
        findViewById<TextView>(R.id.title_bar_right_tv).click {
            (supportFragmentManager.findFragmentById(R.id.competition_upload_fragment) as CompetitionUploadFragment).run {
                curCheck?.let {
                    val intent = Intent(this@CompetitionUploadActivity, EditInfoActivity::class.java)
                    // EditInfoActivity receives the selected value under the key "local_video", so
                    // both sides must keep that key in step.
                    intent.putExtras(bundleOf("local_video" to it))
                    this@CompetitionUploadActivity.startActivity(intent)
                }
            }

        }
    }

    override fun getResId(): Int {
        return R.layout.activity_competition_upload
    }
}
