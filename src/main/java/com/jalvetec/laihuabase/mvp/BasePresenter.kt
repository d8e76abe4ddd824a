/*
 * Base presenter that keeps Rx subscriptions in one CompositeDisposable so they can be cancelled
 * together. provideTransformer records each subscription as it starts, runs the work on the io
 * scheduler and delivers results on the main thread. dropView disposes the composite for good,
 * while clearDisposable cancels current subscriptions but still accepts new ones.
 */
package com.jalvetec.laihuabase.mvp

import com.jalvetec.framework.utils.TooFastChecker
import com.jalvetec.laihuabase.http.ApiException
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * @Describe Presenter的基类，所有的presneter都应该继承此类
 */
open class BasePresenter : IBasePresenter{

    protected  var TAG = javaClass.simpleName
    private var mCompositeDisposable: CompositeDisposable = CompositeDisposable()

    override fun dropView() {
        unDisposable()
    }

    //添加订阅，便于统一取消
    override fun addDisposable(disposable: Disposable) {
        mCompositeDisposable.add(disposable)
    }

    override fun remove(disposable: Disposable) {
        mCompositeDisposable.remove(disposable)
    }


    val mTooFastChecker by lazy { TooFastChecker() }

    override fun <T> provideTransformer(isloadMore: Boolean): ObservableTransformer<T, T> {
        return ObservableTransformer {
            it.doOnSubscribe { this@BasePresenter.addDisposable(it) }
                    .map {
                        // Applies only when isloadMore is false: an empty list becomes
                        // ApiException(-1) so callers show the empty state, and an empty load-more
                        // page passes through.
                        if ((it == null || (it is List<*> && it.size == 0)) && !isloadMore) {
                            throw ApiException(-1, "数据为空")
                        }
                        it
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }
    }

    override fun unDisposable() {
        // After this, RxJava disposes at once any Disposable added to the composite.
        mCompositeDisposable.dispose()
    }

    /**
     * 清除掉所有的mCompositeDisposable的值
     * 但是还是可以添加
     */
    fun clearDisposable(){
        mCompositeDisposable.clear()
    }

    fun hasDisposable(): Boolean {
        return mCompositeDisposable.size() > 0
    }
}
