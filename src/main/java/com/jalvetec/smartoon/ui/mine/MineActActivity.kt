/*
 * Activity that inflates activity_act_mine, turns on the steep flag in its activity config and
 * sets the title bar text to the invite-activity string; it has no presenter logic of its own.
 */
package com.jalvetec.smartoon.ui.mine

import android.os.Bundle
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import kotlinx.android.synthetic.main.activity_act_mine.*

/**
 * 我的活动
 **/
class MineActActivity : BaseActivity<BasePresenter>() {

    override fun getResId(): Int = R.layout.activity_act_mine

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setSteep(true)
    }

    override fun init(savedInstanceState: Bundle?) {
        title_bar_title_tv.text = getS(R.string.mine_invite_activity)
    }
}
