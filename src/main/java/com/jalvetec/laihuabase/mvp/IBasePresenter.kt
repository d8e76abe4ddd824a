/*
 * Contract for tracking a presenter's subscriptions as Disposables, disposing them when the page
 * ends, and supplying the transformer its requests use.
 */
package com.jalvetec.laihuabase.mvp

import io.reactivex.ObservableTransformer
import io.reactivex.disposables.Disposable

interface IBasePresenter {
    /**
     * 页面销毁时调用，取消所有订阅
     */
    fun dropView()

    fun addDisposable(disposable: Disposable)

    fun remove(disposable: Disposable)

    fun unDisposable()

    /**
     * 请求在 io 线程、回调在主线程；非加载更多时空数据当作错误
     */
    fun <T> provideTransformer(isloadMore: Boolean = false): ObservableTransformer<T, T>
}
