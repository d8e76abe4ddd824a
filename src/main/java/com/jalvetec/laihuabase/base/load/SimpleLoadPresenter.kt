/*
 * Loads a paged list for a view: a first-page load replaces the held result, and a load-more zips
 * the held result with the next page and appends its items. Each first-page load first stops any
 * in-flight load or load-more, and it starts a one-second timer that shows the loading indicator
 * only if the request is still running; the finish handler disposes that timer. Subclasses supply
 * the request through getApiDataSrc and can build its page number with getPageIndex. onCreate,
 * onPageVisibleToUser, onPageInvisibleToUser and dropView decide when loads start, stop and when
 * the held data is cleared.
 */
package com.jalvetec.laihuabase.base.load

import android.util.Log
import com.google.gson.JsonParseException
import com.jalvetec.framework.utils.DataUtils
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.function.removeAtSafe
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.callBack
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.observables.ConnectableObservable
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 *@Desc 加载分页数据
 */
abstract class SimpleLoadPresenter<D>(protected val loadView: IBaseLoadView<D>? = null) : BasePresenter() {

    /**
     * Non-null and not disposed while a first-page load runs; isPageDataLoading and stopLoading
     * read it.
     */
    private var loadDisposable: Disposable? = null

    private var loadMoreDisposable: Disposable? = null

    private var loadingDisposable: Disposable? = null

    /**
     * Time of the last successful first-page load; zero or less counts as never loaded, which
     * makes the default isNeedLoadPageData return true.
     */
    private var dataLoadedTimestamp = 0L

    /**
     * Result of every page loaded so far; load-more appends into this object's list.
     */
    private var mData: ResultData<ArrayList<D>>? = null
    //标示 loadData 传入的 isForceUpdate参数
    private var mIsForceUpdate = false

    /**
     * True when onCreate actually started a load, so the first onPageVisibleToUser does not load a
     * second time.
     */
    private var isOnCreate = false

    //是否 加载页面时就自动加载 数据
    private var isNeedLoadAutoData = true

    //默认第一页从1 开始
    private var curPage: Int = 1
    /**
     * Page size used by hasMoreData to turn the result's total into a page count.
     */
    protected open var numDataOfPage = 10

    /**
     * Created lazily and published; each first-page subscription connects it, and its one tick
     * after a second calls toShowLoading.
     */
    private val loadingPublisher: ConnectableObservable<Long> by lazy {
        Observable.timer(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    addDisposable(it)
                    // Kept so the finish handler of doLoadData can cancel a loading indicator that
                    // has not appeared yet.
                    loadingDisposable = it
                }
                .doOnNext { toShowLoading() }
                .publish()
    }

    /**
     * 页面是否加载数据，子类可以重载
     * 默认：页面显示时，如果数据没有数据则加载数据
     */
    protected open fun isNeedLoadPageData(): Boolean {
        return isFirstLoadData()
    }

    init {
        TAG = "SimpleLoadPresenter"
    }


    /**
     * 是否第一次加载
     */
    private fun isFirstLoadData(): Boolean {
        return dataLoadedTimestamp <= 0
    }


    /**
     * 是否正在加载页面数据
     */
    private fun isPageDataLoading(): Boolean {
        return loadDisposable?.let {
            !it.isDisposed
        } ?: false
    }

    /**
     * 是否正在上拉加载更多
     */
    private fun isMoreDataLoading(): Boolean {
        return loadMoreDisposable?.let {
            !it.isDisposed
        } ?: false
    }

    /**
     * 返回 合并后 历史数据和加载更多数据
     * 默认 历史+更多数据
     */
    private fun getMoreDataMerger(): BiFunction<ResultData<ArrayList<D>>, ResultData<ArrayList<D>>, ResultData<ArrayList<D>>> {
        // Adds the next page's items to the held list and returns the held object, so total and
        // other fields stay those of the first page.
        return BiFunction { curData, moreData ->
            DataUtils.addAll(curData.data, moreData.data)
            curData
        }
    }

    /**
     * 获取数据源
     * @param isForceNet 是否强制获取网络数据
     * @param isLoadMore 是否加载更多
     */
    protected abstract fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<D>>>


    /**
     *  设置页面初始化时是否要自动加载数据
     */
    fun setIsNeedAutoLoadData(isNeed: Boolean): SimpleLoadPresenter<D> {
        isNeedLoadAutoData = isNeed
        return this
    }

    fun onCreate() {
        // isOnCreate is true only if loadData really started a request.
        isOnCreate = loadData(false)
    }


    fun loadData(isForceUpdate: Boolean): Boolean {
        Logger.t(TAG).d("loadData isForce : $isForceUpdate")
        // A forced load skips both checks; an unforced one is dropped while a first-page load runs
        // or when the page says it needs no data.
        if (!isForceUpdate && (isPageDataLoading() || !isNeedLoadPageData())) {
            return false
        }
        return doLoadData(isForceUpdate)
    }

    fun doLoadData(isForceUpdate: Boolean): Boolean {
        Log.d(TAG, "doLoadData: $isForceUpdate")
        if (isForceUpdate) {
            loadView?.onRefreshFinish()
        }
        // The too-fast check applies only to unforced loads, so a pull-to-refresh always goes
        // through.
        if (!isForceUpdate && mTooFastChecker.isTooFast()) {
            Logger.t(TAG).d("loadPageData isTooFast")
            return false
        }
        // 加载更多 可能正在 进行中 , 停止加载
        stopLoading()
        stopLoadMore()
        // Remembered so later load-more requests use the same source choice as this first page.
        mIsForceUpdate = isForceUpdate
        val observable = getApiDataSrc(isForceUpdate, false).buildScheduler()
                .doOnSubscribe {
                    // The loading timer starts only once the request is subscribed.
                    loadingDisposable = loadingPublisher.connect()
                }

        loadDisposable = observable.callBack(
                { data ->
                    Logger.t(TAG).d("load onLoadSucceed : ")
                    processDataSuccess(data)
                },
                {
                    processLoadFailed(it)
                },
                {
                    // Disposing here makes isPageDataLoading false again and cancels a loading
                    // indicator that has not shown yet.
                    loadDisposable?.dispose()
                    loadingDisposable?.dispose()
                    mTooFastChecker.cancel()
                    loadView?.hideLoading()
                    loadView?.onRefreshFinish()
                }, true)?.apply {
            addDisposable(this)
        }

        return true
    }

    /**
     * 加载更多数据
     * @param success 自定义的成功处理回调
     * @param failed 自定义的失败回调
     */
    fun loadMore(success: ((ResultData<ArrayList<D>>?) -> Unit)? = null, failed: ((Throwable) -> Unit)? = null): Boolean {
        Logger.t(TAG).d("loadMore hasMoreData :${hasMoreData()}")
        // With no held data, or when curPage has reached the page count, the view is told there is
        // nothing more.
        if (!hasMoreData()) {
            loadView?.noLoadMore()
            return false
        }
        // Only one request at a time: load-more is refused during a first-page load or another
        // load-more.
        if (isPageDataLoading() || isMoreDataLoading()) {
            loadView?.finishLoadMore(true)
            return false
        }

        if (mTooFastChecker.isTooFast()) {
            loadView?.finishLoadMore(true)
            return false
        }
        // Local copy so the null check holds for the zip below.
        val mData = this.mData
        if (mData == null) {
            loadView?.finishLoadMore(true)
            return false
        }

        // zipWith pairs the held result with the next-page response, and the merger appends the
        // second into the first.
        val observable = Observable.just(mData)
                .zipWith(getApiDataSrc(mIsForceUpdate, true).buildScheduler(), getMoreDataMerger())
        loadMoreDisposable = observable.callBack(
                { data ->
                    Logger.t(TAG).d("loadMore onLoadSucceed : ")
                    this.mData = data
                    // curPage grows only on success, so after a failure getPageIndex(true) asks
                    // for the same page again.
                    curPage += 1
                    onPageDataUpdated(data, mIsForceUpdate, true)
                    success?.invoke(this.mData)
                    loadView?.finishLoadMore(true)
                },
                {
                    Logger.t(TAG).d("loadMore onLoadFailed : $it")
                    failed?.invoke(it)
                    loadView?.finishLoadMore(false)
                },
                {
                    loadMoreDisposable?.dispose()
                    mTooFastChecker.cancel()
                }, true)?.apply {
            addDisposable(this)
        }
        return true
    }


    private fun processDataSuccess(d: ResultData<ArrayList<D>>) {
        // curPage is not reset here; getPageIndex(false) resets it to 1 when the subclass builds
        // the first-page request.
        mData = d
        onPageDataUpdated(d, mIsForceUpdate, false)
        dataLoadedTimestamp = System.currentTimeMillis()
    }

    /**
     * 子类需要重载 实现自己的错误处理
     * 默认实现
     * ApiException 异常分为 isEmptyException() 和其他 显示加载失败
     * 网络错误显示 无网络
     *
     */
    protected open fun processLoadFailed(e: Throwable) {
        Logger.t(TAG).d(e)
        // An ApiException reporting empty shows the empty state, other ApiException and JSON parse
        // errors show load failure, and any other error shows the network error.
        when (e) {
            is ApiException -> if (e.isEmptyException()) {
                loadView?.showEmpty()
            } else loadView?.showLoadFailed()
            is JsonParseException -> loadView?.showLoadFailed()
            else -> loadView?.showNetError()
        }
    }


    fun onPageVisibleToUser() {
        // Consumes the flag once, so only the first visibility after onCreate is skipped.
        if (isOnCreate) {
            isOnCreate = false
            return
        }
        loadData(false)
    }

    /**
     * Leaving the page cancels both kinds of loads; the held data stays.
     */
    fun onPageInvisibleToUser() {
        stopLoading()
        stopLoadMore()
    }

    internal fun toShowLoading() {
        loadView?.showLoading()
    }

    /**
     * 在刷新 页面之前 调用
     */
    protected open fun handleDataBeforeShow(pageData: ResultData<ArrayList<D>>, isByForceUpdate: Boolean, isLoadMore: Boolean) {

    }

    private fun onPageDataUpdated(pageData: ResultData<ArrayList<D>>, isByForceUpdate: Boolean, isLoadMore: Boolean) {
        handleDataBeforeShow(pageData, isByForceUpdate, isLoadMore)
        loadView?.showPage(pageData)
    }

    private fun stopLoading() {
        if (!isPageDataLoading()) {
            return
        }
        loadView?.hideLoading()
        this.loadDisposable?.apply { remove(this) }
    }

    private fun hasMoreData(): Boolean {
        if (mData == null) {
            return false
        }
        // Pages are rounded up: total 25 with 10 per page gives mod 5 and 3 pages, total 20 gives
        // 2, and total 0 gives 0, so no more data.
        val mod = mData!!.total % numDataOfPage
        val pageCount = if (mod == 0) {
            mData!!.total / numDataOfPage
        } else {
            mData!!.total / numDataOfPage + 1
        }
        return curPage < pageCount
    }

    /**
     * For load-more, returns the next page without changing curPage; for a first page, resets
     * curPage to 1 and returns it.
     */
    protected fun getPageIndex(isLoadMore: Boolean): Int {
        if (isLoadMore) {
            return curPage + 1
        } else {
            curPage = 1
            return curPage
        }
    }

    private fun stopLoadMore() {
        if (!isMoreDataLoading()) {
            return
        }
        // Ends the view's load-more indicator before the request is removed.
        loadView?.finishLoadMore(true)
        loadMoreDisposable?.apply { remove(this) }
        Logger.t(TAG).d("stopLoadMore : ")
    }

    private fun clearData() {
        mData = null
        // After this, isFirstLoadData is true only if the constant is zero or less.
        dataLoadedTimestamp = FkConstants.NEGATIVE_ONE_NUM
    }

    fun hasData(): Boolean {
        return isValid(mData?.data)
    }

    /**
     * Only the list shrinks; total is unchanged, so hasMoreData still counts pages from the
     * server's total.
     */
    fun removeDataAt(pos: Int) {
        mData?.apply {
            if (isValid(data)) {
                removeAtSafe(data, pos)
            }
        }
    }

    override fun dropView() {
        super.dropView()
        // Clearing data on view drop makes the next load count as a first load.
        clearData()
    }


}
