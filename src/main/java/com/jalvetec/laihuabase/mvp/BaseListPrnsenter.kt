/*
 * Drives a paged list screen through the BaseListView callbacks. loadData gets an Observable from
 * the view and passes it through the base transformer, which records the subscription and turns an
 * empty first page into an error. On success it ends the refresh or load-more and hands the data
 * to the view. On failure it ends with no more pages and shows the empty, error or no-network
 * view. Whether more pages exist is guessed from the result size.
 */
package com.jalvetec.laihuabase.mvp

import com.jalvetec.framework.utils.NetworkUtils
import com.jalvetec.laihuabase.http.ApiException
import com.orhanobut.logger.Logger
import io.reactivex.Observable

/**
 * 一个列表的Presenter，封装了ContentView, MultiView, DataEmptyVIew, loading
 */
class BaseListPrnsenter<D>(var view: BaseListView<D>) : BasePresenter() {
    companion object {
        /**
         * A page of exactly this many items means another page may follow.
         */
        val PAGE_COUNT = 20
    }

    fun loadData(isLoadmore: Boolean = false, isForce: Boolean = true) {
        val observable = view.getObservable(isLoadmore, isForce)
        observable.compose(provideTransformer(isLoadmore))
                .subscribe({
                    var hasMore = false
                    // A result that is not a list counts as 0 items. For example, 20 items sets
                    // hasMore, while 19 or 21 do not.
                    var count = if (it !is List<*>) 0 else it.size
                    if (count == PAGE_COUNT) {
                        hasMore = true
                    }
                    //finish
                    if (!isLoadmore) {
                        view.finishRefresh(hasMore)
                    } else {
                        view.finishLoadmore(hasMore)
                    }
                    //显示内容界面或多布局
                    view.showContentView()
                    //数据回调
                    view.loadDataCallback(isLoadmore, it, hasMore)
                }, {
                    processException(it, isLoadmore)
                })
    }

    private fun processException(throwable: Throwable, isLoadmore: Boolean) {
        Logger.t(TAG).d(throwable)
        //finish
        if (isLoadmore) {
            view.finishLoadmore(false)
        } else {
            view.finishRefresh(false)
        }
        //显示内容界面或多布局
        if (throwable is ApiException) {
            // An empty first page reaches this point as the ApiException thrown in
            // provideTransformer, so the empty view is shown.
            if (throwable.isEmptyException()) {
                view.showEmptyView()
            } else {
                view.showErrorView()
            }
        } else {
            // Failures that are not API errors are sorted by network connectivity at the time of
            // the error.
            if (NetworkUtils.isConnected()) {
                view.showErrorView()
            } else {
                view.showNoNetView()
            }
        }
    }

    interface BaseListView<D> {
        //获取加载的observable
        fun getObservable(isLoadmore: Boolean, isForce: Boolean): Observable<D>
        //加载完成
        fun loadDataCallback(isLoadmore: Boolean, data: D, hasMore: Boolean = true)
        //显示正常内容
        fun showContentView()
        //显示数据为空
        fun showEmptyView()
        //显示错误
        fun showErrorView()
        //显示无网络
        fun showNoNetView()
        //完成刷新
        fun finishRefresh(hasMore: Boolean)
        //完成加载更多
        fun finishLoadmore(hasMore: Boolean)
    }
}
