/*
 * Lets each call choose whether empty data fails. Call setCheckEmpty before build or
 * buildScheduler.
 */
package com.jalvetec.laihuabase.http.calladapter

import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.model.Page
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Observable

/**
 * 包装接口的 Observable：setCheckEmpty(true) 时数据为空（null 或空集合）当作错误 ApiException(-1)
 */
class DataBuilder<T>(private val observable: Observable<T>) {

    private var checkEmpty = false

    fun setCheckEmpty(checkEmpty: Boolean): DataBuilder<T> {
        this.checkEmpty = checkEmpty
        return this
    }

    fun build(): Observable<T> {
        // Without the check, the wrapped Observable is returned unchanged.
        if (!checkEmpty) return observable
        return observable.map {
            if (isEmpty(it)) throw ApiException(ApiException.EMPTY_CODE, "数据为空")
            it
        }
    }

    /**
     * build()，并在 io 线程请求、主线程回调
     */
    fun buildScheduler(): Observable<T> = build().schedule()

    /**
     * Wrappers are unwrapped recursively: a ResultData whose data is an empty list counts as
     * empty. Other values, such as an empty string, do not.
     */
    private fun isEmpty(data: Any?): Boolean = when (data) {
        null -> true
        is ResultData<*> -> isEmpty(data.data)
        is Page<*> -> isEmpty(data.data)
        is Collection<*> -> data.isEmpty()
        is Map<*, *> -> data.isEmpty()
        else -> false
    }
}
