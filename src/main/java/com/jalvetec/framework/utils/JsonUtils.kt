/*
 * Converts between JSON text and objects through one Gson instance created when the object
 * initializes. The parseJson variants and parseJsonMap return null for empty text and log and
 * swallow parse errors. fromJson, toJson and parseJsonArray let failures propagate.
 */
package com.jalvetec.framework.utils

import android.util.ArrayMap

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.orhanobut.logger.Logger

import java.lang.reflect.Type

import org.json.JSONArray

object JsonUtils {

    private val TAG = JsonUtils::class.java.simpleName

    interface IFieldExtractor<in E> {
        fun extract(item: E): String
    }

    private var sGson : Gson? = null

    init {
        sGson = Gson()
    }

    fun <T> fromJson(dataJsonStr:String, dataType: Type):T = sGson!!.fromJson<T>(dataJsonStr,dataType)

    fun <T> parseJson(jsonData:String, clazz: Type):T? {
        if (LhStringUtils.isEmpty(jsonData)) return null
        try {
            return sGson!!.fromJson(jsonData,clazz)
        }catch (e:JsonSyntaxException){
            Logger.t(TAG).d(e.toString())
        }
        return null
    }

    fun parseJson(jsonData:String): ArrayMap<String, Any>? {
        if (LhStringUtils.isEmpty(jsonData)) return null
        try {
            return sGson!!.fromJson(jsonData,object : TypeToken<ArrayMap<String, Any>>(){}.type)
        }catch (e:Exception){
            Logger.t(TAG).d(e.toString())
        }
        return null
    }

    fun <T> parseJsonMap(jsonData: String): ArrayMap<String, T>? {
        if (LhStringUtils.isEmpty(jsonData)) return null
        try {
            // T is not reified, so the token carries a type variable rather than a concrete class.
            return sGson!!.fromJson(jsonData,object : TypeToken<ArrayMap<String, T>>(){}.type)
        }catch (e:Exception){
            Logger.t(TAG).d(e.toString())
        }
        return null
    }

    fun <T> parseJsonArray(jsonData: String,clazz: Type): List<T> {
        val parser = JsonParser()
        // Throws when the text is not a JSON array; each element is then decoded on its own with
        // clazz.
        val array = parser.parse(jsonData).asJsonArray
        return array.map { sGson!!.fromJson<T>(it,clazz) }
    }

    fun toJson(src:Any):String{
        return sGson!!.toJson(src)
    }

    fun getJsonArrayStr(vararg item: String): String {
        val array = JSONArray()
        for (i in item) {
            array.put(i)
        }
        // No items gives an empty string instead of "[]"; ("a", "b") gives ["a","b"].
        return if (array.length() > 0) array.toString() else ""
    }
}
