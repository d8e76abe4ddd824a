/*
 * register scans a subscriber's @Subscribe methods and subscribes each one to a single shared
 * subject. post and send push events into that subject, and each subscription's filter picks what
 * it takes; unregister disposes them all. Nothing is replayed, so a method only sees events sent
 * after registration.
 */
package com.jalvetec.laihuabase.rxbus2

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * 事件总线：post(event) 按事件类型分发，send(code[, obj]) 按 code 分发给 @Subscribe 方法
 */
class RxBus private constructor() {

    private class Message(val code: Int, val obj: Any?)

    /**
     * toSerialized lets post and send be called from several threads.
     */
    private val bus: Subject<Any> = PublishSubject.create<Any>().toSerialized()
    private val subscriptions = HashMap<Any, CompositeDisposable>()

    fun post(event: Any) {
        bus.onNext(event)
    }

    fun send(code: Int, obj: Any? = null) {
        bus.onNext(Message(code, obj))
    }

    @Synchronized
    fun register(subscriber: Any) {
        // A second register of the same subscriber is ignored; it must unregister first to be
        // scanned again.
        if (subscriptions.containsKey(subscriber)) return
        val disposables = CompositeDisposable()
        var clazz: Class<*>? = subscriber.javaClass
        // Scanning climbs through superclasses and stops at the first one whose name starts with
        // "android", so framework classes are not searched.
        while (clazz != null && !clazz.name.startsWith("android")) {
            for (method in clazz.declaredMethods) {
                val subscribe = method.getAnnotation(Subscribe::class.java) ?: continue
                method.isAccessible = true
                disposables.add(subscribe(subscriber, method, subscribe))
            }
            clazz = clazz.superclass
        }
        subscriptions[subscriber] = disposables
    }

    @Synchronized
    fun unregister(subscriber: Any) {
        subscriptions.remove(subscriber)?.dispose()
    }

    private fun subscribe(subscriber: Any, method: Method, subscribe: Subscribe) = bus
        .filter {
            // Code -1 matches posted events by the single parameter type, with primitives boxed so
            // an int parameter receives an Integer. Any other code matches only send() messages
            // carrying that code.
            if (subscribe.code == -1) {
                it !is Message && method.parameterTypes.size == 1 && boxed(method.parameterTypes[0]).isInstance(it)
            } else {
                it is Message && it.code == subscribe.code
            }
        }
        .let { if (subscribe.threadMode == ThreadMode.MAIN) it.observeOn(AndroidSchedulers.mainThread()) else it }
        .subscribe({
            // Runs on the main thread for ThreadMode.MAIN, otherwise on the posting thread. A
            // method with no parameters is called without arguments, and a message passes only its
            // obj.
            try {
                when {
                    method.parameterTypes.isEmpty() -> method.invoke(subscriber)
                    it is Message -> method.invoke(subscriber, it.obj)
                    else -> method.invoke(subscriber, it)
                }
            } catch (e: InvocationTargetException) {
                // Only exceptions thrown inside the method arrive here. Any other exception from
                // invoke reaches the error handler and ends that method's subscription.
                e.targetException.printStackTrace()
            }
        }, { it.printStackTrace() })

    private fun boxed(type: Class<*>): Class<*> = if (type.isPrimitive) type.kotlin.javaObjectType else type

    companion object {
        private val defaultBus by lazy { RxBus() }

        @JvmStatic
        fun getDefault() = defaultBus
    }
}
