/*
 * Hosts the full list of collected elements as its own screen with a white, transparent status bar
 * and a fixed title. It takes part in RxBus, so tapping any item, which posts a CollectClick,
 * closes the screen.
 */
package com.jalvetec.smartoon.ui.creative.collect

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import com.jalvetec.business.data.rxevent.CollectClick
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.smartoon.R

class MoreCollectActivity : BaseActivity<IBasePresenter>() {
    override fun getResId(): Int {
        return R.layout.activity_more_collect
    }

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setStatusBarTransparent(true)
        // Without this the CollectClick handler below would not receive events.
        activityConfig.setApplyRxBus(true)
    }

    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }

    override fun init(state: Bundle?) {
        findViewById<TextView>(R.id.title_bar_title_tv).text = ValueOf.ElementFileType.COLLECT.tabName
    }

    @Subscribe
    fun handleClick(collectClick:CollectClick){
        // Picking any item returns to the previous screen.
        onBackPressed()
    }
}
