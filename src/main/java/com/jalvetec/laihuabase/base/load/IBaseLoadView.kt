/*
 * A load presenter calls these to push page data, loading, empty and error states, and refresh and
 * load-more completion to a list screen.
 */
package com.jalvetec.laihuabase.base.load

import com.jalvetec.laihuabase.model.ResultData

interface IBaseLoadView<D> {

    fun showPage(resultData: ResultData<ArrayList<D>>)

    fun handleNeedLogin()

    fun showLoading()

    fun hideLoading()

    fun showEmpty()

    fun showNetError()

    fun showLoadFailed()

    fun onRefreshFinish()

    fun noLoadMore()

    fun finishLoadMore(success: Boolean)
}
