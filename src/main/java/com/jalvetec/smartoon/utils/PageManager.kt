package com.jalvetec.smartoon.utils

import com.jalvetec.laihuabase.model.Page
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Pages through a list: fetch(pageIndex, pageSize) with pageIndex from 1 (the server's pIndex, whose
 * first page holds firstPageSize items), gathering the pages into dataList. A refresh starts again
 * from page 1. completeCallback gets whether it was a refresh, dataCallback the whole list and whether
 * no more data is left.
 */
class PageManager<T>(
        private val fetch: (Int, Int) -> Observable<Page<T>>,
        private val pageSize: Int,
        private val firstPageSize: Int = pageSize,
        private val completeCallback: (Boolean) -> Unit = {},
        private val dataCallback: (List<T>, Boolean) -> Unit = { _, _ -> },
        private val errorCallback: (Throwable) -> Unit = {}
) {
    val dataList = ArrayList<T>()
    private var pageIndex = 1

    fun loadData(isRefresh: Boolean): Disposable {
        val index = if (isRefresh) 1 else pageIndex + 1
        return fetch(index, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ page ->
                    pageIndex = index
                    if (isRefresh) dataList.clear()
                    dataList.addAll(page.data)
                    val expected = if (index == 1) firstPageSize else pageSize
                    completeCallback(isRefresh)
                    dataCallback(dataList, dataList.size >= page.total || page.data.size < expected)
                }, {
                    it.printStackTrace()
                    completeCallback(isRefresh)
                    errorCallback(it)
                })
    }
}
