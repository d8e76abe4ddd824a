/*
 * Generic paged list fragment: subclasses supply fetchData for one page and initView to bind the
 * shown list, while a lazily built PageManager drives loading. Refresh, load-more and the state
 * layout's retry button all call loadData (true for a refresh, false for load-more). Their
 * subscriptions are collected in compositeDisposable. PageManager reports back through callbacks
 * that finish the indicators, toggle the empty and no-network views and redraw the RecyclerView.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.model.Page
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.widget.refreshlayout.SmartRefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.api.RefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnLoadmoreListener
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnRefreshListener
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.PageManager

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

abstract class BasePageFragment<T>(): BaseFragment<BasePresenter>(){
    /**
     * Page size handed to PageManager. It is read only when the lazy pageManager is first built,
     * which happens after construction, so a subclass override is already set.
     */
    open val page = 10
    internal val compositeDisposable = CompositeDisposable()

    private val pageManager : PageManager<T> by lazy {
        PageManager<T>(::fetchData, page, completeCallback = {
            if (it) {//refresh finish
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.finishRefresh(0)
            } else {
                requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)?.finishLoadmore(0)
            }
        }, dataCallback = {_,noMoreData->
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setLoadmoreFinished(noMoreData)
            checkData()
            requireView().findViewById<RecyclerView>(R.id.rv).adapter?.notifyDataSetChanged()
        }, errorCallback = {
            requireView().findViewById<StateLayout>(R.id.state_layout)?.showNoNetworkView()
        })
    }

    abstract fun fetchData(pageIndex: Int, pageNum: Int): Observable<Page<T>>

    abstract fun initView(data: List<T>)

    /**
     * Shows the empty view when PageManager holds no items and hides the state layout otherwise.
     */
    fun checkData(){
        if(pageManager.dataList.isEmpty()){
            requireView().findViewById<StateLayout>(R.id.state_layout).showEmptyView()
        }else{
            requireView().findViewById<StateLayout>(R.id.state_layout).hide()
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The returned subscription is kept so onDestroyView can cancel it.
                compositeDisposable += pageManager.loadData(true)
            }
        })
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadmoreListener(object :OnLoadmoreListener{
            override fun onLoadmore(refreshLayout: RefreshLayout) {
                compositeDisposable += pageManager.loadData(false)
            }
        })

        // The listeners above must be registered first, since autoRefresh starts the first load
        // through onRefresh.
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).autoRefresh()
        requireView().findViewById<StateLayout>(R.id.state_layout).setRefreshListener(object : StateLayout.OnViewRefreshListener {
            override fun refreshClick() {
                // The loading view stays until dataCallback's checkData or errorCallback replaces
                // it.
                requireView().findViewById<StateLayout>(R.id.state_layout).showLoadingView()
                compositeDisposable += pageManager.loadData(true)
            }

            override fun loginClick() {
            }
        })

        initView(pageManager.dataList)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() disposes pending loads, so their callbacks no longer run requireView on a
        // destroyed view. Unlike dispose(), it leaves the container usable if the view is
        // recreated.
        compositeDisposable.clear()
    }
}
