/*
 * Shows a paged RecyclerView list inside a pull-to-refresh layout, with a state layout for the
 * loading, empty, error and no-network screens. init creates a BaseListPrnsenter bound to this
 * fragment and lets subclasses edit config. It then builds the list from subclass hooks and starts
 * the first load. The presenter reports back through the BaseListView methods, which switch the
 * state layout and end refresh or load-more. Config flags are applied in init, and enableLoadMode
 * is checked again in finishRefresh.
 */
package com.jalvetec.laihuabase.base

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.laihuabase.R
import com.jalvetec.laihuabase.mvp.BaseListPrnsenter
import com.jalvetec.laihuabase.widget.refreshlayout.api.RefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnLoadmoreListener
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnRefreshListener
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import kotlinx.android.synthetic.main.fragment_base_list_layout.*

abstract class BaseListFragment<A : RecyclerView.Adapter<*>, D> : BaseFragment<BaseListPrnsenter<D>>(), BaseListPrnsenter.BaseListView<D> {

    override fun getResId(): Int {
        return R.layout.fragment_base_list_layout
    }

    override fun init(savedInstanceState: Bundle?) {
        mPresenter = BaseListPrnsenter(this)
        // Runs before config is read below, so the flags a subclass sets here take effect.
        initBaseListFragmentConfig(config)
        recyclerView.layoutManager = getLayoutManager()
        addItemDecoration(recyclerView)
        recyclerView.adapter = getAdapter()
        smartRefreshLayout.setEnableRefresh(config.enablePullRefresh)
        smartRefreshLayout.setEnableLoadmore(config.enableLoadMode)
        smartRefreshLayout.setEnableChildHorizontalTouchEvent(config.enableChildHorizontalTouchEvent)
        smartRefreshLayout.setOnRefreshListener(
                object : OnRefreshListener {
                    override fun onRefresh(refreshLayout: RefreshLayout) {
                        // Pull-down calls loadData with no arguments, while the load-more listener
                        // below passes true.
                        mPresenter.loadData()
                    }
                }
        )
        smartRefreshLayout.setOnLoadmoreListener(
                object : OnLoadmoreListener {
                    override fun onLoadmore(refreshLayout: RefreshLayout) {
                        mPresenter.loadData(true)
                    }
                }
        )
        smartRefreshLayout.finishLoadmore()
        stateLayout.setRefreshListener(object : StateLayout.OnViewRefreshListener {
            override fun refreshClick() {
                // Switches to the loading screen before the retry request starts.
                stateLayout.showLoadingView()
                mPresenter.loadData()
            }

            override fun loginClick() {
            }

        })
        smartRefreshLayout.setEnableLoadmoreWhenContentNotFull(false)
        request()
    }

    fun request() {
        stateLayout.showLoadingView()
        // First load with both flags false; the loading view is shown just before it.
        mPresenter.loadData(false, false)
    }

    fun loadData() {
        // Runs the refresh animation and scrolls to the top, then calls the presenter directly
        // with both flags false.
        smartRefreshLayout.autoRefresh()
        recyclerView.smoothScrollToPosition(0)
        mPresenter.loadData(false, false)
    }

    override fun showEmptyView() {
        stateLayout.showEmptyView()
    }

    override fun showErrorView() {
        stateLayout.showErrorView()
    }

    override fun showNoNetView() {
        stateLayout.showNoNetworkView()
    }

    override fun finishLoadmore(hasMore: Boolean) {
        // Load-more follows only hasMore here and ignores config.enableLoadMode, unlike
        // finishRefresh.
        smartRefreshLayout.setEnableLoadmore(hasMore)
        smartRefreshLayout.finishLoadmore(true)
    }

    override fun finishRefresh(hasMore: Boolean) {
        // Both must hold: with enableLoadMode false and hasMore true, load-more stays off.
        smartRefreshLayout.setEnableLoadmore(config.enableLoadMode && hasMore)
        smartRefreshLayout.finishRefresh(true)
    }

    override fun showContentView() {
        stateLayout.showContentView()
    }

    fun disableLoadMore() {
        smartRefreshLayout.setEnableLoadmore(false)
    }

    fun setEnableLoadMore(isEnable: Boolean) {
        smartRefreshLayout.setEnableLoadmore(isEnable)
    }

    /**
     * 自定义配置
     */
    open fun initBaseListFragmentConfig(config: BaseListFragmentConfig) {

    }

    open fun getLayoutManager(): androidx.recyclerview.widget.RecyclerView.LayoutManager {
        return LinearLayoutManager(activity)
    }

    open fun addItemDecoration(recyclerView: RecyclerView) {

    }

    abstract fun getAdapter(): A

    /*---------------------------------------------------------*/
    val config = BaseListFragmentConfig()

    // Defaults turn on pull refresh and load-more, and turn off child horizontal touch.
    class BaseListFragmentConfig {
        var enablePullRefresh: Boolean = true
        var enableLoadMode: Boolean = true

        //列表是否能嵌套滑动
        var enableChildHorizontalTouchEvent: Boolean = false
    }
}
