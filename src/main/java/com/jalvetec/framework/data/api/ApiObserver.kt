/*
 * Base RxJava observer that sends values to onLoadSucceed and errors to onLoadFailed. Unless the
 * subclass calls interceptError, each error is also sent to the app-wide re-login check and then,
 * on the main thread, to the default error handler.
 */
package com.jalvetec.framework.data.api

import com.jalvetec.framework.inject.Injection
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.ResourceObserver

abstract class ApiObserver<T> : ResourceObserver<T>() {
    private var isIntercepted = false

    protected fun isIntercepted(): Boolean {
        return isIntercepted
    }

    final override fun onNext(t: T) {
        onLoadSucceed(t)
    }

    final override fun onError(e: Throwable) {
        // The subscription is disposed before the subclass sees the error.
        dispose()
        onLoadFailed(e)
        // The flag is checked after onLoadFailed, so calling interceptError inside onLoadFailed is
        // enough to skip global handling.
        if (!isIntercepted) {
            //一些访问错误、预处理
            Injection.appInject.handleNeedReLogin(e)
            //全局联网错误处理、执行到这里说明该接口的onError无消费代码
            Single.just(e)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Injection.appInject.defErrorHandler)
        }
    }

    override fun onComplete() {
        dispose()
    }

    protected fun interceptError() {
        isIntercepted = true
    }

    protected abstract fun onLoadSucceed(t: T)

    protected abstract fun onLoadFailed(e: Throwable)
}
