/*
 * Hosts LikeTemplateListFragment under a white, transparent status bar, with a titled top bar
 * whose back arrow calls onBackPressed.
 */
package com.jalvetec.smartoon.ui.template

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R

class LikeTemplateListAcitity :BaseActivity<BasePresenter>(){
    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.statusBarTransparent = true
    }

    override fun init(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_topbar_title).text = "已喜欢"
        findViewById<TextView>(R.id.tv_topback_right).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_topbar_back).setOnClickListener {
            onBackPressed()
        }
        val likeTemplateListFragment = LikeTemplateListFragment()
        // The activity's extras are handed on unchanged as the fragment's arguments, so whatever
        // the caller put in the launching Intent reaches the fragment.
        likeTemplateListFragment.arguments = intent.extras
        // Using replace rather than add leaves only one fragment in R.id.container if init runs
        // again.
        supportFragmentManager.beginTransaction().replace(
            R.id.container, likeTemplateListFragment
        ).commit()
    }

    override fun getStatusBarColor() = Color.WHITE

    override fun getResId() = R.layout.activity_like_template
}
