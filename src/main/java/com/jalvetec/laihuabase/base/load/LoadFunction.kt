/*
 * Provides helpers for loading data through DataBuilder and reacting to the result, plus a
 * standalone file download. buildPresenter wraps a page-fetching lambda in a SimpleLoadPresenter,
 * and bindHorLoad drives that presenter from a RecyclerView's scrolling. doRequest subscribes a
 * single request on the main thread, and handleStateLayoutFailed maps a request error to a
 * StateLayout view. downLoadFile streams a URL into a file in the background and reports progress,
 * success or failure through callbacks.
 */
package com.jalvetec.laihuabase.base.load

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParseException
import com.jalvetec.framework.data.api.ApiObserver
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 基础分页加载器
 */
fun <T> buildPresenter(
    api: (size: Int, pageIndex: Int) -> DataBuilder<ResultData<ArrayList<T>>>,
    success: (ResultData<ArrayList<T>>) -> Unit,
    failed: (Throwable) -> Unit
): SimpleLoadPresenter<T> {
    // The anonymous presenter runs the base class handling first and then forwards to the caller's
    // success or failed callbacks, so callers see data only after the presenter has processed it.
    return object : SimpleLoadPresenter<T>() {

        /**
         * 真实获取数据的api
         */
        override fun getApiDataSrc(isForceNet: Boolean,
                                   isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<T>>> {
            // Each request passes the pinned page size and the index that getPageIndex chooses for
            // a refresh or a load-more, and calls setCheckEmpty(true) on every page.
            return api(numDataOfPage, getPageIndex(isLoadMore)).setCheckEmpty(true)
        }

        override fun handleDataBeforeShow(pageData: ResultData<ArrayList<T>>,
                                          isByForceUpdate: Boolean,
                                          isLoadMore: Boolean) {
            // The super call runs before success, so the base handling of the page happens before
            // the caller's callback.
            super.handleDataBeforeShow(pageData, isByForceUpdate, isLoadMore)
            success(pageData)
        }

        // 每页固定 4 条，忽略外部设置
        override var numDataOfPage: Int
            get() = 4
            set(value) {}

        override fun processLoadFailed(e: Throwable) {
            // As with success, the base failure handling runs before the caller's failed callback.
            super.processLoadFailed(e)
            failed(e)
        }
    }
}

/***
 * 加载更多
 */
fun bindHorLoad(recyclerView: RecyclerView, loadPresenter: SimpleLoadPresenter<*>) {
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // With no children, findLastVisibleItemPosition returns NO_POSITION (-1), and
            // itemCount - 1 is also -1. This return keeps an empty list from matching below and
            // calling loadMore.
            if (recyclerView.childCount == 0) {
                return
            }
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // The cast throws ClassCastException if the RecyclerView uses any layout manager
                // other than LinearLayoutManager.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Once scrolling stops with the last item visible, the next page loads. For
                // example, with 8 items and last visible position 7, loadMore is called.
                if (layoutManager.findLastVisibleItemPosition() == layoutManager.itemCount - 1) {
                    loadPresenter.loadMore()
                }
            }
        }
    })
    // After the listener is attached, the first page is loaded with loadData(false).
    loadPresenter.loadData(false)
}


fun handleStateLayoutFailed(it: Throwable, state_layout: StateLayout) {
    // An ApiException reporting empty shows the empty view. Any other ApiException, or a
    // JsonParseException, shows the error view. Every other Throwable shows the no-network view.
    when {
        it is ApiException -> when {
            it.isEmptyException() -> state_layout.showEmptyView()
            else -> state_layout.showErrorView()
        }
        it is JsonParseException -> state_layout.showErrorView()
        else -> state_layout.showNoNetworkView()
    }
}

inline fun <T> doRequest(dataBuilder: DataBuilder<ResultData<T>>,
                         noinline succeed: ((ResultData<T>) -> Unit) = {},
                         noinline failed: ((Throwable) -> Unit) = {},
                         isIntercept: Boolean = true): Disposable {
    return dataBuilder
        .setCheckEmpty(true)
        .buildScheduler()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(object : ApiObserver<ResultData<T>>() {
            override fun onLoadSucceed(t: ResultData<T>) {
                succeed(t)
            }

            override fun onLoadFailed(e: Throwable) {
                // When isIntercept is true (the default), interceptError runs before the caller's
                // failed callback.
                if (isIntercept) {
                    interceptError()
                }
                failed(e)
            }
        })
}

inline fun <reified D> doRequestList(dataBuilder: DataBuilder<ResultData<ArrayList<D>>>,
                                     noinline succeed: (ResultData<ArrayList<D>>) -> Unit,
                                     noinline failed: (Throwable) -> Unit,
                                     isIntercept: Boolean = true): Disposable {
    // Delegates to doRequest with the list result type.
    return doRequest(dataBuilder, succeed, failed, isIntercept)
}

//参数拼接
fun baseLoadParam(numDataOfPage: Int = 10, pageIndex: Int = 1): HashMap<String, Any> {
    // Values are stored as strings. With the defaults the map is sOfPage="10" and pIndex="1".
    return hashMapOf("sOfPage" to numDataOfPage.toString(), "pIndex" to pageIndex.toString())
}

/**
 * 下载文件
 * @param url 下载链接 如果为空 直接返回
 * @param dstPath 目的文件路径
 * */
fun downLoadFile(
    url: String?,
    dstPath: String,
    success:() -> Unit = {},
    failed: (throwable: Throwable) -> Unit = {},
    progress:(cur: Long, total: Long) -> Unit = { _, _ -> }
) {
    // A null url returns at once, and neither success nor failed is called.
    if (null == url) {
        return
    }
    var disposable: Disposable? = null
    // The whole download runs inside this callable, which emits dstPath. Any exception thrown
    // inside it reaches the failed callback.
    Observable.fromCallable {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url(url)
            .build()
        val response = client.newCall(request).execute()
        // For a non-successful status the response is closed and the code is thrown, so it reaches
        // failed.
        if (!response.isSuccessful) {
            response.close()
            throw Exception("download failed: " + response.code())
        }
        if (response != null) {
            var mEmitter: ObservableEmitter<Array<Long>>? = null
            var mSubscribe: Disposable? = null
            // This side stream delivers each (current, total) pair to progress on the main thread.
            Observable.create<Array<Long>> { mEmitter = it }
                .doOnSubscribe { mSubscribe = it}
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { progress.invoke(it[0], it[1]) }

            val buff = ByteArray(2048)
            val input = response.body()!!.byteStream()
            // OkHttp reports -1 as the content length when the server sends none, so total can be
            // -1.
            val total: Long = response.body()!!.contentLength()
            var current: Long = 0
            var length = 0
            val dstFile = File(dstPath)
            if (dstFile.isDirectory) {
                throw Exception("dstPath is not file")
            }
            if (!dstFile.parentFile.exists()) {
                if (!dstFile.parentFile.mkdirs()) {
                    throw Exception("make parent dir failed")
                }
            }
            if (dstFile.exists()) {
                dstFile.delete()
                Logger.t("downloadFile").d("file delete : ")
            }
            val output: FileOutputStream = FileOutputStream(dstFile)
            // The loop starts with length 0, so the first pass writes nothing and reports (0,
            // total). It stops when read returns -1. For a 5000-byte body, progress goes 2048,
            // 4096, 5000.
            while (length != -1) {
                output.write(buff, 0, length)
                current += length
                if (null != mEmitter) {
                    mEmitter?.onNext(arrayOf(current, total))
                }
                length = input.read(buff)
            }
            // The progress stream is disposed once the copy loop ends, before the streams are
            // flushed and closed.
            mSubscribe?.dispose()
            output.flush()
            input.close()
            output.close()
        }
        dstPath
    }.schedule()
        .doOnSubscribe { disposable = it }
        .subscribe({
            success.invoke()
            disposable?.dispose()
        }, {
            failed.invoke(it)
            disposable?.dispose()
        })
}
