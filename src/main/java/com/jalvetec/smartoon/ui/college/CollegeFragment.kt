/*
 * Shows a college home screen: a looping banner carousel on top and a scrollable tab row with a
 * pager holding one CollegeItemFragment per category. loadHome fetches banners and categories in
 * one request. On success it fills the shared banner list once, puts the "推荐" category first and
 * builds the tabs and pages through initViewPager. On failure it shows a no-network view whose
 * refresh button calls loadHome again. The request's subscription is kept in a CompositeDisposable
 * that is cleared when the view is destroyed, and an RxBus event with code 260 expands the app bar
 * and reloads.
 */
package com.jalvetec.smartoon.ui.college

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.jalvetec.business.data.BannerData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.CommonFragmentPagerAdapter
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.CollegeCategory
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.banner.ColorRectHintView
import com.jalvetec.laihuabase.widget.banner.LoopPagerAdapter
import com.jalvetec.laihuabase.widget.banner.RollPagerView
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.utils.bannerClick

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_college.*

class CollegeFragment : BaseFragment<BasePresenter>(){

    // Holds the loadHome subscription. clear() disposes it but leaves the container usable, so a
    // later view of the same fragment can add to it again.
    private val compositeDisposable = CompositeDisposable()
    // Set in init before loadHome runs, because the success callback calls notifyDataSetChanged on
    // it.
    lateinit var mHomeBannerAdapter : LoopAdapter
    // Shared with LoopAdapter, which reads its size and items. It is filled only while empty, so a
    // reload from retry or scrollToTop never adds the banners twice.
    var mBannerEntitys = ArrayList<BannerData>()

    override fun getResId(): Int {
        return R.layout.fragment_college
    }

    fun interceptBack() = false

    // Disposing first stops a late response from touching the views of a destroyed layout.
    override fun onDestroyView() {
        compositeDisposable.clear()
        super.onDestroyView()
    }

    override fun initFragmentConfig(fragmentConfig: FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        fragmentConfig.applyRxBus = true
    }

    override fun init(savedInstanceState: Bundle?) {
        mHomeBannerAdapter = LoopAdapter(banner_college)
        banner_college.adapter = mHomeBannerAdapter
        // context!! throws if the fragment is not attached when init runs.
        banner_college.setHintView(ColorRectHintView(context!!, Color.WHITE, Color.WHITE))
        loadHome()
    }

    fun loadHome() {
        // Hides any error view left from an earlier failed attempt before the new request starts.
        college_state_layout.setVisible(false)

        val create = RetrofitMgr.commonRetrofit.create(JalveTecApi.CollegeApi::class.java)

        val subscribe = create.getCollegeHome()
                .schedule()
                .subscribe({
                    if(mBannerEntitys.isEmpty()){
                        mBannerEntitys.addAll(it.data.banners)
                        banner_college.setPlayDelay(5000)
                        banner_college.setAnimationDurtion(5000)
                        mHomeBannerAdapter.notifyDataSetChanged()
                    }

                    // The "recommended" tab is always shown first
                    val category = CollegeCategory(0, "推荐", 0, 1, "", "",
                            ValueOf.CollegeItemType.RECOMMED)
                    // Inserting at index 0 shifts every server category right by one. Tab 0 is
                    // then this entry, which matches the initial selection in initViewPager and
                    // its "推荐" name check.
                    it.data.categorys.add(0, category)
                    college_state_layout.setVisible(false)
                    initViewPager(it.data.categorys)
                },{
                    // The error path only touches the state layout. Tabs and banners from an
                    // earlier success stay as they are.
                    college_state_layout.setVisible(true)
                    college_state_layout.showNoNetworkView()
                    college_state_layout.setRefreshListener(object : StateLayout.OnViewRefreshListener {
                        override fun loginClick() {

                        }

                        override fun refreshClick() {
                            // A retry repeats the whole request, including the hide step at the
                            // start of loadHome.
                            loadHome()
                        }

                    })
                    it.printStackTrace()

                })
        compositeDisposable += subscribe
    }

    private fun initViewPager(tabs : List<CollegeCategory>) {
        childFragmentManager.let {
            // Page titles come from the category names. The factory lambda builds each page's
            // fragment from the category at the same index.
            vp_college_list.adapter = CommonFragmentPagerAdapter(it,
                    tabs.map { it.name }
            ) { i ->
                return@CommonFragmentPagerAdapter CollegeItemFragment.newInstance(tabs[i])
            }
            // setupWithViewPager rebuilds the tabs from the adapter titles, so the custom views
            // set in the loop below must come after it or they would be replaced.
            tab_college_category.setupWithViewPager(vp_college_list)
            tab_college_category.tabMode = TabLayout.MODE_SCROLLABLE

            vp_college_list.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    setTabSelect(position)
                }

                // Shows the select icon and mask only on the tab at position and hides them on
                // every other tab. Tabs without a custom view are skipped.
                fun setTabSelect(position: Int) {
                    for (mTabIndex in 0 until tab_college_category.getTabCount()) {
                        val tabAt = tab_college_category.getTabAt(mTabIndex) ?: continue
                        val customView = tabAt.customView ?: continue
                        customView.findViewById<View>(R.id.iv_college_category_select).setVisible(
                                mTabIndex == position
                        )
                        customView.findViewById<View>(R.id.view_college_category_mask).setVisible(
                                mTabIndex == position
                        )
                    }
                }
            })
        }
        // Four tabs fill the screen width. For example, a 1080 px screen gives 270 px per tab,
        // less dip2px(5f) for the item width at the layout params step.
        val tabWidth = (ViewUtils.screenWidth / 4.0).toInt()
        for (mTabIndex in 0 until tab_college_category.getTabCount()) {
            val tabAt = tab_college_category.getTabAt(mTabIndex) ?: continue
            val itemView = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_college_category_layout, null, false)
            itemView.findViewById<TextView>(R.id.tv_college_category_title).text = tabs[mTabIndex].name

            itemView.round(4f)
            // The recommended tab is found by name, not by type. It uses a bundled drawable, and
            // every other tab loads its iconUrl with load_failed as the error image.
            if(tabs[mTabIndex].name == "推荐"){
                itemView.findViewById<ImageView>(R.id.iv_college_category_bg).setImageResource(R.drawable.bg_college_recomend)
            }else{
                loadImage(context, tabs[mTabIndex].iconUrl,
                        itemView.findViewById<ImageView>(R.id.iv_college_category_bg),
                        error = R.drawable.load_failed)
            }

            // Mirrors setTabSelect(0) by hand, since onPageSelected does not fire for the page
            // shown first.
            if (mTabIndex == 0) {
                itemView.findViewById<View>(R.id.iv_college_category_select).setVisible(true)
                itemView.findViewById<View>(R.id.view_college_category_mask).setVisible(true)
            }
            tabAt.customView = itemView

            val lp = LinearLayout.LayoutParams(tabWidth - ViewUtils.dip2px(5f), ViewGroup.LayoutParams.MATCH_PARENT)
            tabAt.customView!!.layoutParams = lp
        }
        // Sums the height of the top spacer vv: dip2px(10f) when only one category exists and the
        // tab row is hidden, plus MARGIN_TOP on notched devices.
        var barScrollThreshold : Int = 0
        if(tabs.size == 1){
            tab_college_category.visibility = View.GONE
            barScrollThreshold += ViewUtils.dip2px(10f)
        }

        if (JalveTecApplication.instance.hasNotch){
            barScrollThreshold += ValueOf.NotchScreen.MARGIN_TOP
        }

        // When the sum is 0 the spacer keeps its layout height. The cast throws unless vv's parent
        // uses FrameLayout.LayoutParams.
        if(barScrollThreshold != 0){
            val vv : View = requireView().findViewById(R.id.vv)
            (vv.layoutParams as FrameLayout.LayoutParams).height = barScrollThreshold
        }
        // Show the top spacer view once the app bar has scrolled past offsetY
        val offsetY = if (tabs.size == 1) 100 else 300
        appbar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
                // collapses. With several tabs, an offset of -300 or beyond shows vv and -299
                // hides it. Visibility is written only when it changes.
                if (Math.abs(verticalOffset) >= offsetY) {
                    if (requireView().findViewById<View>(R.id.vv).visibility != View.VISIBLE) {
                        requireView().findViewById<View>(R.id.vv).visibility = View.VISIBLE
                    }
                } else {
                    if (requireView().findViewById<View>(R.id.vv).visibility != View.GONE) {
                        requireView().findViewById<View>(R.id.vv).visibility = View.GONE
                    }
                }
            }
        })
    }

    // An inner class so it can read the fragment's mBannerEntitys. getRealCount is the banner
    // count and does not include any loop padding.
    inner class LoopAdapter(var rollPagerView: RollPagerView) : LoopPagerAdapter(rollPagerView) {
        override fun getRealCount() = mBannerEntitys.size

        override fun getView(view: View?, container: ViewGroup, position: Int): View {
            // Reuses the recycled view if one is given. Otherwise it creates a center-cropped
            // ImageView as tall as the banner view.
            var cView = view
            if (cView == null) {
                ImageView(container.context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            rollPagerView.height)
                    cView = this
                }

            }
            val data = mBannerEntitys[position]
            // The image is loaded only into an ImageView. Any other recycled view is returned
            // without a new image.
            if (cView is ImageView)
                loadImage(rollPagerView.context, data.bannerUrl, cView as ImageView,
                        R.drawable.template_placeholder, R.drawable.template_placeholder)
            // The listener is set on every bind, so the click always uses this position's link and
            // title.
            cView!!.setOnClickListener {
                bannerClick(activity, data.linkUrl, data.title)
            }
            return cView as View
        }

    }

    // On RxBus code 260 it animates the app bar open and reloads. The banners stay unchanged
    // because the list is already filled.
    @Subscribe(code = 260, threadMode = ThreadMode.MAIN)
    fun scrollToTop() {
        appbar.setExpanded(true, true)
        loadHome()
    }
}
