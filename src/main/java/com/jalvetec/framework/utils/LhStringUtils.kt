package com.jalvetec.framework.utils

import android.graphics.Color

import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.security.MD5Tools

import java.security.NoSuchAlgorithmException

/**
 * desc 颜色字符串统一处理，颜色字符串的前缀多种多样，有的是0x,有的是#,有的什么都没有
 * 故进行统一解析前处理一下
 */
fun String.compatColorText(): String = when {
    //0x前缀统一转换为#
    this.toLowerCase().startsWith("0x") -> this.replace("0x", "#", ignoreCase = true)
    //没有带#的补上#
    !this.toLowerCase().startsWith("#") -> "#$this"
    else -> this
}

fun parseColor(color: String): Int = parseColor(color, Color.BLACK)

fun parseColor(colorS: String, defColor: Int): Int {
    // "0xFF0000" becomes "#FF0000" and "FF0000" becomes "#FF0000" before parsing.
    val nativeColor = colorS.compatColorText()
    return try {
        Color.parseColor(nativeColor)
    } catch (e: Exception) {
        // Any parse failure, such as a bad length or bad hex digit, falls back to defColor.
        defColor
    }
}

fun String?.getReal(def: String = ""):String = LhStringUtils.getString(this, def)

/**
 * 把列表元素经transform转换为String后用逗号拼接起来，无效的转换结果会被跳过
 */
fun <D> transformString(list: List<D>, transform: (D) -> String):String {
    return StringBuilder().apply {
        list.forEachIndexed { index, element ->
            with(transform(element)) {
                if (isValid(this)) {
                    append(this)
                    // The comma depends on the list index, not on the output, so a skipped last
                    // element leaves a trailing comma: ["a","",""] gives "a,".
                    if (index != list.lastIndex) {
                        append(",")
                    }
                }
            }
        }
    }.toString()
}

/**
 * 转换成md5格式hashkey
 */
fun String.hashKeyForDisk():String{
    return try {
        MD5Tools.getStringMd5(this)
    } catch (e: NoSuchAlgorithmException) {
        // Without MD5 the key falls back to hashCode, which is shorter and can collide.
        hashCode().toString()
    }
}
