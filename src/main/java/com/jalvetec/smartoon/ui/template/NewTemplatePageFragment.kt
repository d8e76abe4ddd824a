/*
 * Shows template categories fetched from the network as swipeable pages under a tab indicator,
 * with each page hosting a list fragment for one category. init sets up the pager adapter over the
 * shared classifys list and then calls loadData. A successful non-empty response refills that list
 * in place, notifies the adapter and rebuilds the indicator. A failure shows the no-network view,
 * whose refresh calls loadData again. Two bus subscribers either jump to the tab matching a
 * banner's id or show a guide overlay, and onDestroyView disposes the pending request and removes
 * that overlay.
 */
package com.jalvetec.smartoon.ui.template

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.guide.NewbieGuide
import com.android.guide.core.Controller
import com.android.guide.model.GuidePage
import com.jalvetec.business.data.HomeTemplateData
import com.jalvetec.business.data.rxevent.BannerTemplate
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.utils.gotoSearch

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_new_template_page.*

import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView

import com.orhanobut.logger.Logger

class NewTemplatePageFragment : BaseFragment<BasePresenter>(), StateLayout.OnViewRefreshListener {
    private lateinit var adapter:MyAdapter
    /**
     * Assigned by showGuideFromCompetition and cleared in onDestroyView, so the overlay is not
     * kept past the view's lifetime.
     */
    private var guideControll : Controller? = null
    /**
     * Kept so onDestroyView can dispose an in-flight request before its callbacks reach the
     * destroyed views.
     */
    private var categoryDisposable: Disposable? = null
    /**
     * MyAdapter holds this same list object, so loadData must clear and refill it rather than
     * reassign it, or the pager would keep showing the old categories; switchTab also searches it.
     */
    private var classifys = ArrayList<HomeTemplateData>()
    public override fun getResId()= R.layout.fragment_new_template_page
    override fun loginClick() {

    }
    /**
     * Retries the category request after a failure.
     */
    override fun refreshClick() {
        loadData()
    }

    override fun initFragmentConfig(fragmentConfig: FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        // Enables bus delivery for this fragment, which the @Subscribe methods below depend on.
        fragmentConfig.setApplyRxBus(true)
    }
    override fun init(savedInstanceState: Bundle?) {
        // Sizes the placeholder view to the status bar height so the content starts below it.
        statusBar.layoutParams.height = StatusBarUtil.getStatusBarHeight(context)

        template_state_layout.setRefreshListener(this)

        // The adapter must exist before loadData runs, because the success callback calls
        // notifyDataSetChanged on it.
        adapter = MyAdapter(childFragmentManager,classifys)
        viewPager.adapter = adapter;

        btn_search.setOnClickListener {
            context?.gotoSearch(8)
        }

        // The callbacks only log, and a page change triggers nothing else here.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                Logger.d("viewPager onPageScrollStateChanged state = $state")
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                Logger.d("viewPager onPageScrolled position = $position positionOffset = $positionOffset positionOffsetPixels = $positionOffsetPixels")
            }
            override fun onPageSelected(position: Int) {

            }
        })

        loadData()
    }

    fun loadData() {
        // Fetches the categories on the io scheduler and delivers the result on the main thread,
        // where the views are touched.
        categoryDisposable = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.HomeApi::class.java)
                .getHomeCategory()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The state layout is hidden on any success, including an empty list.
                    template_state_layout.setVisible(false)
                    // An empty response keeps the previous categories and indicator as they are.
                    if(it.isNotEmpty()) {
                        classifys.clear()
                        classifys.addAll(it)
                        // The pager is notified before the indicator is built, so both report the
                        // same page count.
                        adapter.notifyDataSetChanged()
                        initMagicIndicator(it)
                    }
                }, {
                    it.printStackTrace()
                    // Every error type ends in the same no-network view.
                    template_state_layout.setVisible(true)
                    template_state_layout.showNoNetworkView()
                })
    }

    fun event(type: String) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        categoryDisposable?.dispose()
        categoryDisposable = null
        guideControll?.remove()
        guideControll = null
    }

    private fun initMagicIndicator(list:List<HomeTemplateData>) {
        // A new navigator is built on each successful load, replacing the previous one.
        val commonNavigator = CommonNavigator(context)
        commonNavigator.adapter = IndictorAdapter(list)
        // Binds pager scrolling and selection to the indicator so the line and title colours
        // follow swipes.
        ViewPagerHelper.bind(magic_indicator, viewPager)
        magic_indicator.navigator = commonNavigator

    }

    /**
     * Builds one bold title per category and a single line indicator; tapping a title moves the
     * pager to that title's index.
     */
    inner class IndictorAdapter(val list:List<HomeTemplateData>) : CommonNavigatorAdapter() {
        override fun getTitleView(context: Context?, p1: Int): IPagerTitleView {
            val color = ColorTransitionPagerTitleView(context)
            color.text = list[p1].name
            color.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
            // The title colour moves between this grey and the selected colour as the page
            // scrolls.
            color.normalColor = Color.parseColor("#888888")
            color.selectedColor = Color.parseColor("#323232")
            color.setOnClickListener {
                viewPager.setCurrentItem(p1)
            }
            return color
        }

        override fun getCount(): Int {
            return list.size
        }

        override fun getIndicator(context: Context): IPagerIndicator {
            val indicator = LinePagerIndicator(context)

            // MODE_EXACTLY draws the line at the fixed 13dp width below, whatever the title's
            // width.
            indicator.mode = LinePagerIndicator.MODE_EXACTLY
            indicator.lineHeight = dip2px(3f).toFloat()
            indicator.lineWidth = dip2px(13f).toFloat()
            indicator.roundRadius = dip2px(2F).toFloat()
            indicator.startInterpolator = AccelerateInterpolator()
            indicator.endInterpolator = DecelerateInterpolator(2.0f) // 动画效果
            indicator.setColors(Color.parseColor("#323232"))
            indicator.yOffset = dip2px(4f).toFloat()
            return indicator
        }
    }

    /**
     * Creates one NewTemplateListFragment per category from its id and name, and the count and
     * titles follow the shared list.
     */
    private class MyAdapter(mFragmentManager: FragmentManager,val datas : ArrayList<HomeTemplateData>) :
            FragmentPagerAdapter(mFragmentManager) {
        override fun getItem(position: Int): Fragment {
            return NewTemplateListFragment.create(datas[position].id,datas[position].name)
        }

        override fun getCount(): Int {
            return datas.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return datas[position].name
        }
    }

    /**
     * The banner id is parsed as an int, with -1 if it does not parse. Example: with category ids
     * [3, 12, 7] and a banner id of "12", the loop stops at index 1 and the pager jumps there
     * without animation. An id that matches no category, or an empty list, leaves the tab
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun switchTab(bannerTemplate: BannerTemplate) {

        var index = -1
        if(classifys.isValid()) {
            for((pos,data:HomeTemplateData) in classifys.withIndex()) {
                if(data.id == LhStringUtils.parseInt(bannerTemplate.id, -1)) {
                    index = pos;
                    break;
                }
            }

            if(index<0) {
                return;
            }

            viewPager.setCurrentItem(index, false)
        }
    }

    /**
     * Builds a one-page guide from a layout, set to show each time this event arrives and with no
     * countdown, and keeps its controller so it can be removed later.
     */
    @Subscribe(code = ValueOf.CloseFlag.GO_TEMPLATE_SHOW_GUIDE)
    fun showGuideFromCompetition() {
        val contentPage = GuidePage.newInstance()
                .setLayoutRes(R.layout.guide_home_template_competition_layout)
        guideControll = NewbieGuide.with(activity)
                .setLabel("template_competition")
                .alwaysShow(true)
                .countDown(false)
                .addGuidePage(contentPage)
                .build()
        guideControll?.show()
    }
}
