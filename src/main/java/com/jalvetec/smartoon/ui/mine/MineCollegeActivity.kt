/*
 * Shows the invite-course screen from activity_college_mine, sets its title text and turns on the
 * steep setting in the activity config.
 */
package com.jalvetec.smartoon.ui.mine

import android.os.Bundle
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import kotlinx.android.synthetic.main.activity_college_mine.*

class MineCollegeActivity : BaseActivity<BasePresenter>() {
    override fun getResId() = R.layout.activity_college_mine


    override fun init(savedInstanceState: Bundle?) {
        title_bar_title_tv.text = getS(R.string.mine_invite_course)
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        // This is set after super, so the base defaults cannot overwrite it.
        activityConfig.isSteep = true
    }
}
