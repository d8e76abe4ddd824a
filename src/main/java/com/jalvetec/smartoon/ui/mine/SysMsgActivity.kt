/*
 * Hosts the message screen: a TabLayout bound to a ViewPager whose two pages, DynamicFragment and
 * SysFragment, ViewPagerAdapter creates from their classes. onPostCreate wires up the tabs, adds
 * an indicator half the screen wide, and puts a small red dot inside the last tab's view. The dot
 * is hidden once the last tab is selected, and the pager then opens on the second page.
 */
package com.jalvetec.smartoon.ui.mine

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.get
import com.google.android.material.tabs.TabLayout
import com.jalvetec.framework.ui.adapter.ViewPagerAdapter
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.clipChild
import com.jalvetec.framework.utils.function.addOtherIndicator
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.updateWH
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import kotlinx.android.synthetic.main.activity_sys_msg.*

class SysMsgActivity:BaseActivity<IBasePresenter>() {

    override fun getResId(): Int = R.layout.activity_sys_msg

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.isSteep = true
    }

    override fun init(savedInstanceState: Bundle?) {
        title_bar_title_tv.text = getS(R.string.sys_msg)
        toolbar_bottom_line.setVisible(false)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val mTitleList = arrayListOf(
            getString(R.string.mine_msg_tab_dynamic),
            getString(R.string.mine_msg_tab_noti)
        )
        val secondPage = arrayListOf<Class<*>>(DynamicFragment::class.java, SysFragment::class.java)
        // A limit equal to the page count keeps both fragments alive when the user switches tabs.
        sys_viewpager.offscreenPageLimit = secondPage.size
        sys_viewpager.adapter = ViewPagerAdapter(supportFragmentManager, mTitleList, secondPage)
        sys_tab.setupWithViewPager(sys_viewpager)
        sys_indicator.updateWH((ViewUtils.screenWidth*0.5f).toInt())
        sys_tab.addOtherIndicator(sys_viewpager,sys_indicator)
        /**
         * 把red-Dot也就是小红点添加到指定的一个TabItem中
         */
        val dot = View(this).apply {
            setBackgroundResource(R.drawable.dot_red_shape)
        }
        // The tab strip is the TabLayout's first child, and each tab is a child of that strip.
        // Index tabCount - 1 picks the last tab, so the dot goes on whichever tab is listed last.
        val view = (sys_tab.getChildAt(0) as ViewGroup)[sys_tab.tabCount - 1] as LinearLayout
        view.setPadding(0,0,0,0)
        view.clipChild(false)
        view.orientation = LinearLayout.HORIZONTAL
        //红点的大小
        val width = 5f.dip2px()
        val height = 5f.dip2px()
        val lParam = ViewGroup.MarginLayoutParams(width,height)
        // The negative margin raises the dot 10dp within the tab's horizontal row.
        lParam.topMargin = -10f.dip2px()
        view.addView(dot,lParam)

        sys_tab.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    if (it.position == (sys_tab.tabCount - 1)) {
                        dot.setVisible(false)
                    }
                }
            }
        })
        // The listener is registered first, so selecting index 1 (the last of the two tabs) fires
        // onTabSelected and hides the dot right away.
        sys_viewpager.setCurrentItem(1, false)
    }
}
