/*
 * Retrofit asks get() once per method's return type. Observable types other than raw responses are
 * fetched as a JsonElement, and parse() turns that into the declared type, either unwrapping data
 * or keeping the whole body. DataBuilder types reuse this path and wrap the result.
 */
package com.jalvetec.laihuabase.http.calladapter

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.jalvetec.laihuabase.http.ApiException
import com.jalvetec.laihuabase.model.EmptyData
import com.jalvetec.laihuabase.model.Page
import com.jalvetec.laihuabase.model.RESULT_DATA_CODE_FIELD
import com.jalvetec.laihuabase.model.ResultData
import io.reactivex.Observable
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.Result

/**
 * 接口返回 {code, msg, data, total}：code 不是 200 时发出 ApiException(code, msg)（整个返回的接口由调用方看 code）。
 * 声明为 ResultData、Page、EmptyData 的接口得到整个返回，其余类型得到其中的 data。
 * 也支持 DataBuilder<T>；Response、Result、ResponseBody 原样交给 RxJava2 的适配器。
 */
class RxJava2CallAdapterFactory private constructor(private val gson: Gson) : CallAdapter.Factory() {

    /**
     * Retrofit's own RxJava2 factory, used for types this class does not handle and for fetching
     * the JsonElement.
     */
    private val delegate = retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create()

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        val rawType = getRawType(returnType)
        if (rawType == DataBuilder::class.java) {
            // Builds Observable<T> from DataBuilder<T> and asks this factory again, so DataBuilder
            // gets the same parsing as Observable.
            val observableType = ObservableType(getParameterUpperBound(0, returnType as ParameterizedType))
            @Suppress("UNCHECKED_CAST")
            val adapter = get(observableType, annotations, retrofit) as CallAdapter<Any, Observable<Any>>
            return object : CallAdapter<Any, DataBuilder<Any>> {
                override fun responseType() = adapter.responseType()
                override fun adapt(call: Call<Any>) = DataBuilder(adapter.adapt(call))
            }
        }
        // Non-Observable return types go to the delegate untouched.
        if (rawType != Observable::class.java) {
            return delegate.get(returnType, annotations, retrofit)
        }
        val dataType = getParameterUpperBound(0, returnType as ParameterizedType)
        val dataRawType = getRawType(dataType)
        if (dataRawType == Response::class.java || dataRawType == Result::class.java || dataRawType == ResponseBody::class.java) {
            return delegate.get(returnType, annotations, retrofit)
        }
        // The synthetic Observable<JsonElement> makes the delegate request the body as a raw
        // JsonElement.
        @Suppress("UNCHECKED_CAST")
        val jsonAdapter = delegate.get(ObservableType(JsonElement::class.java), annotations, retrofit)
                as CallAdapter<JsonElement, Observable<JsonElement>>
        // A type with the envelope's own code field (ResultData, CodeData, ...) is the whole answer, not its data.
        val whole = dataRawType == ResultData::class.java || dataRawType == Page::class.java || dataRawType == EmptyData::class.java
                || dataRawType.declaredFields.any { it.name == RESULT_DATA_CODE_FIELD }
        // whole and dataType are fixed when the adapter is created. declaredFields lists only the
        // class's own fields, so a code field inherited from a superclass does not make a type
        // whole.
        return object : CallAdapter<JsonElement, Observable<Any>> {
            override fun responseType() = JsonElement::class.java
            override fun adapt(call: Call<JsonElement>): Observable<Any> = jsonAdapter.adapt(call).map { parse(it, dataType, whole) }
        }
    }

    private fun parse(json: JsonElement, dataType: Type, whole: Boolean): Any {
        // A body without the code field, or one that is not a JSON object, is parsed whole into
        // dataType.
        if (json.isJsonObject && json.asJsonObject.has(RESULT_DATA_CODE_FIELD)) {
            val body = json.asJsonObject
            val code = body.get(RESULT_DATA_CODE_FIELD).asInt
            if (code != 200 && !whole) {
                // msg is kept only when it is a JSON primitive. For example,
                // {"code":500,"msg":"busy"} declared as a List gives ApiException(500, "busy"),
                // while a ResultData method receives the body itself.
                throw ApiException(code, body.get("msg")?.takeIf { it.isJsonPrimitive }?.asString)
            }
            if (!whole) {
                // A missing or null data field fails as ApiException(-1).
                return gson.fromJson(body.get("data"), dataType) ?: throw ApiException(ApiException.EMPTY_CODE, "数据为空")
            }
        }
        return gson.fromJson(json, dataType)
    }

    /**
     * A minimal Observable<arg> type, so the delegate can be asked for an adapter of a type not
     * written in source.
     */
    private class ObservableType(private val arg: Type) : ParameterizedType {
        override fun getActualTypeArguments() = arrayOf(arg)
        override fun getRawType() = Observable::class.java
        override fun getOwnerType(): Type? = null
    }

    companion object {
        /**
         * Uses a default Gson, separate from the Gson converter's own instance.
         */
        @JvmStatic
        fun create() = RxJava2CallAdapterFactory(Gson())
    }
}
