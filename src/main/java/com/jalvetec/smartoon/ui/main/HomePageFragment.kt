/*
 * Shows the home screen as a six-column grid list built from two network requests: banners and
 * home templates. getObservable zips both results into the shared mHomeEntity, and setListData
 * rebuilds its row dataset and refreshes the adapter. The span lookup reads each row's view type
 * from that same adapter to decide how many rows sit side by side. Clicks from the adapter come
 * back through the HomePageListener callbacks, which open detail, category, banner or web screens.
 */
package com.jalvetec.smartoon.ui.main

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.business.data.BannerData
import com.jalvetec.business.data.HomePageWrapperData
import com.jalvetec.business.data.HomeTemplateData
import com.jalvetec.business.data.HomeWrapperEntity.ItemType
import com.jalvetec.business.data.TofuBlockData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.base.BaseListFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.api.UrlHelper
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.bannerClick
import com.jalvetec.smartoon.utils.gotoWebActivity
import com.jalvetec.smartoon.utils.startTemplateClassifyListActivity
import com.jalvetec.smartoon.utils.startTemplateDetailActivity

import io.reactivex.Observable
import io.reactivex.functions.BiFunction

class HomePageFragment : BaseListFragment<HomepageListAdapter, HomePageWrapperData>(), HomepageListAdapter.HomePageListener {
    val GRID_COUNT = 6
    private var mHomeEntity = HomePageWrapperData()
    private lateinit var mAdapter: HomepageListAdapter
    var canGoBack = false

    override fun initFragmentConfig(fragmentConfig: BaseFragment.FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        // Enabling the rx bus is what lets the @Subscribe method refreshPage receive login-state
        // events.
        fragmentConfig.applyRxBus = true
    }

    override fun getLayoutManager(): RecyclerView.LayoutManager {
        val gridLayoutManager = GridLayoutManager(context, GRID_COUNT, GridLayoutManager.VERTICAL, false)
        // Banner, section and divider rows span the full width; templates and tofu blocks share a row
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // mAdapter is lateinit, so this relies on getAdapter having been called before the
                // grid asks for span sizes.
                val viewType = mAdapter.getItemViewType(position)
                return when (viewType) {
                    ItemType.BANNER.ordinal, ItemType.SECTION.ordinal, ItemType.DIVIDER.ordinal -> GRID_COUNT
                    // With GRID_COUNT 6, vertical templates take 2 spans (three per row), and
                    // horizontal templates and tofu blocks take 3 (two per row).
                    ItemType.VERTICAL_TEMPLATE.ordinal -> GRID_COUNT / 3
                    ItemType.VERTICAL_PLACEHOLDER_TEMPLATE.ordinal -> GRID_COUNT / 3
                    ItemType.HORIZONTAL_TEMPLATE.ordinal -> GRID_COUNT / 2
                    ItemType.TOFU_BLOCK.ordinal -> GRID_COUNT / 2
                    else -> GRID_COUNT / 3
                }
            }
        }
        return gridLayoutManager
    }

    /**
     * A login-state change reloads the whole page, since the home data may differ per account.
     */
    @Subscribe(code = ValueOf.AccountFlag.CHANGE_LOGIN_STATE)
    fun refreshPage() {
        request()
    }

    override fun getAdapter(): HomepageListAdapter {
        mAdapter = HomepageListAdapter(mHomeEntity, this)
        return mAdapter
    }

    override fun addItemDecoration(recyclerView: RecyclerView) {
        recyclerView.addItemDecoration(ItemDecoration())
    }

    override fun initBaseListFragmentConfig(config: BaseListFragment.BaseListFragmentConfig) {
        super.initBaseListFragmentConfig(config)
        // The home page is one page only, so no load-more requests are made.
        config.enableLoadMode = false
    }

    override fun getObservable(isLoadmore: Boolean, isForce: Boolean): Observable<HomePageWrapperData> {
        val api = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.HomeApi::class.java)
        val banner = api.getBanner(1)
        val home = api.home()
        // zip emits only after both the banner and home requests succeed, and an error from either
        // fails the combined load. The lambda writes into mHomeEntity and returns that same
        // object, so loadDataCallback receives the adapter's own entity.
        return Observable.zip(banner, home, BiFunction<List<BannerData>, ArrayList<HomeTemplateData>, HomePageWrapperData> { t1, t2 ->
            mHomeEntity.homeTemplateDatas = t2
            mHomeEntity.bannerData = t1
            mHomeEntity
        })
    }

    override fun loadDataCallback(isLoadmore: Boolean, data: HomePageWrapperData, hasMore: Boolean) {
        setListData(data, isLoadmore)
    }

    private fun setListData(datas: HomePageWrapperData, isLoadmore: Boolean) {
        if (isLoadmore.not()) {
            // Clearing first keeps a refresh from appending a second copy of every row. The
            // bannerData and homeTemplateDatas fields are untouched, so they are re-read just
            // below.
            mHomeEntity.mDataset.clear()
        }
        // Banners and templates are skipped when null or empty, but the divider and both tofu
        // blocks are still added on every load.
        if (datas.bannerData.isNullOrEmpty().not()) {
            mHomeEntity.addBannerEntity(datas.bannerData!!)
        }
        if (datas.homeTemplateDatas.isNullOrEmpty().not()) {
            mHomeEntity.addTempletes(datas.homeTemplateDatas!!)
        }
        mHomeEntity.addDivider()
        // Both blocks are created enabled, so their clicks open the web page rather than the toast
        // branch.
        mHomeEntity.addTofuBlockEntity(TofuBlockData(0, "教程", UrlHelper.courseUrl, R.drawable.ic_home_case, R.drawable.ic_home_case_pressed, true))
        mHomeEntity.addTofuBlockEntity(TofuBlockData(1, "案例", UrlHelper.casesUrl, R.drawable.ic_home_tutorial, R.drawable.ic_home_tutorial_pressed, true))
        // A full dataset refresh is used because rows are rebuilt from scratch each time.
        mAdapter.notifyDataSetChanged()
    }

    override fun onClickTemplateItem(optimized: Int, id: String) {
        // context!! throws if the fragment is detached when the click arrives.
        startTemplateDetailActivity(context!!, optimized, id)
        activity?.overridePendingTransition(R.anim.anim_enter_right, R.anim.anim_exit_left)
    }

    override fun onClickBanner(banner: BannerData) {
        bannerClick(activity, banner.linkUrl, banner.title)
    }

    fun interceptBack(): Boolean {
        return !checkCanGoBack()
    }

    private fun checkCanGoBack(): Boolean {
        if (canGoBack) {
            return true
        }
        canGoBack = true
        return true
    }

    override fun onClickMore(data: HomeTemplateData) {
        startTemplateClassifyListActivity(context!!, data.id)
        activity?.overridePendingTransition(R.anim.anim_enter_right, R.anim.anim_exit_left)
    }

    override fun onTofuBlockClick(data: TofuBlockData) {
        // Disabled blocks show a notice instead of navigating, and nothing happens if the fragment
        // has no context.
        if (data.enable) {
            context?.apply {
                gotoWebActivity(data.url, data.title)
            }
        } else {
            ToastUtils.show("敬请期待")
        }
    }
}
