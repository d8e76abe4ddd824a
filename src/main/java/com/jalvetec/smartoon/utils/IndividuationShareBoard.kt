/*
 * A share board that adds a personalised-share row to the base LhShareBoard.
 * shareIndividuationHelper fills extra_share_layout; the row is offered only when shareData is
 * ShareVideoData with isShowIndividuation set. Ticking the check toggles the save/share bar. A tap
 * on the personalised entry passes through doActionWithVip for the share feature before
 * CustomShareActivity opens with the share data. Finally the check box is shown only if at least
 * one of the competition, individuation or poster layouts is visible.
 */
package com.jalvetec.smartoon.utils

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.jalvetec.framework.utils.function.toggleVisible
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.share.CustomShareActivity
import com.jalvetec.smartoon.ui.vip.VIPMgr
import com.jalvetec.smartoon.ui.vip.doActionWithVip

class IndividuationShareBoard : LhShareBoard() {

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        val shareLayout = findViewById<LinearLayout>(R.id.extra_share_layout)
        // A null cast result, meaning the data is not video data, falls back to false.
        shareIndividuationHelper(shareLayout, shareData, this@IndividuationShareBoard, (shareData as? ShareVideoData)?.isShowIndividuation ?: false, false, checkCallBack = { btnid ->
            val shareBar = findViewById<LinearLayout>(R.id.cl_save_share_bar)
            shareBar.toggleVisible()
        }, individuationClick = {
            val individuationAction = {
                if (shareData is ShareVideoData) {
                    val intent = Intent(this@IndividuationShareBoard, CustomShareActivity::class.java)
                    intent.putExtras(bundleOf("share_data" to shareData))
                    startActivity(intent)
                }
            }
            //权益
            doActionWithVip(VIPMgr.FEATURE.FEATURE_SHARE,
                ValueOf.VipRequestCode.CUSTOM_SHARE, supportFragmentManager, "IndividuationShareBoard",
                "个性化分享界面", true, true, individuationAction)

        })
        // Visibility is read once at this point, after the helper has run; layouts shown later do
        // not update the check box.
        val cbCheckLayout = findViewById<FrameLayout>(R.id.cb_check_layout)
        cbCheckLayout.setVisible(findViewById<ConstraintLayout>(R.id.competition_layout).visibility == View.VISIBLE || findViewById<ConstraintLayout>(
            R.id.individuation_layout)
            .visibility == View.VISIBLE || findViewById<RelativeLayout>(R.id.poster_share_layout).visibility == View.VISIBLE)

    }
}
