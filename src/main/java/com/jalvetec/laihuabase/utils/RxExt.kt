/*
 * Extensions for RxJava 2 chains. schedule() subscribes on io and delivers on the main thread. The
 * callBack variants subscribe with an ApiObserver, route results into optional lambdas and return
 * a Disposable for += into a CompositeDisposable.
 */
package com.jalvetec.laihuabase.utils

import com.jalvetec.framework.data.api.ApiObserver

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    add(disposable)
}

fun <T> Observable<T>.schedule(): Observable<T> {
    return compose {
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}

fun <T> Single<T>.schedule(): Single<T> {
    return compose {
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}

fun Completable.schedule(): Completable {
    return compose {
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}

fun <T> Observable<T>.callBack(
    success: (T) -> Unit = {},
    failed: (Throwable) -> Unit = {},
    complete: () -> Unit = {},
    interceptError: Boolean = false
): Disposable {
    // Delivery is forced onto the main thread, and complete runs before success or failed.
    return this.observeOn(AndroidSchedulers.mainThread()).subscribeWith(object : ApiObserver<T>() {
        override fun onLoadSucceed(t: T) {
            complete.invoke()
            success.invoke(t)
        }

        override fun onLoadFailed(e: Throwable) {
            // When requested, the observer's interceptError() runs before any caller callback.
            if(interceptError){
                interceptError()
            }
            complete.invoke()
            failed.invoke(e)
        }

    })
}

fun <T> Observable<T>.callBackInternal(
    success: (T) -> Unit = {},
    failed: (Throwable) -> Unit = {},
    complete: () -> Unit = {},
    interceptError: Boolean = false
): Disposable {
    // No thread switch is applied here, and complete runs after success or failed.
    return this.subscribeWith(object : ApiObserver<T>() {

        override fun onLoadSucceed(t: T) {
            success.invoke(t)
            complete.invoke()
        }

        override fun onLoadFailed(e: Throwable) {
            if(interceptError){
                interceptError()
            }
            failed.invoke(e)
            complete.invoke()
        }

    })
}
