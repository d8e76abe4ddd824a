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

@JvmName("parseColorExt")
fun String.parseColor(): Int = parseColor(this)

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

@JvmName("getRealOf")
fun getReal(str: String?, def: String = ""): String = str.getReal(def)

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

object LhStringUtils {

    @JvmOverloads
    fun getString(str: String?, def: String = ""): String = str ?: def

    fun isEmpty(str: CharSequence?): Boolean = str == null || str.isEmpty()

    fun isBlank(str: CharSequence?): Boolean = str == null || str.isBlank()

    fun equalsIgnoreCase(a: String?, b: String?): Boolean = a.equals(b, ignoreCase = true)

    /**
     * Equal and both present: two nulls do not count as equal.
     */
    fun equalsExcludeNull(a: String?, b: String?): Boolean = a != null && b != null && a == b

    fun parseInt(str: String?, def: Int = 0): Int = str?.trim()?.toIntOrNull() ?: def

    /**
     * A price as the server sends it ("9.90", "10.00") without trailing zeros ("9.9", "10");
     * text that is not a number is shown as it is.
     */
    fun getDisplayPrice(price: String?): String {
        val value = price?.trim()?.toBigDecimalOrNull() ?: return getString(price)
        return value.stripTrailingZeros().toPlainString()
    }

    /**
     * At most maxLength characters; a longer text is cut and ends with "...".
     */
    fun getSubStrEnd(str: String?, maxLength: Int): String {
        val s = getString(str)
        return if (s.length > maxLength) s.substring(0, maxLength) + "..." else s
    }

    /**
     * Gives an address without a scheme the http scheme, so the WebView can load it.
     */
    fun remedyUrlHttp(url: String?): String {
        val s = getString(url).trim()
        return when {
            s.isEmpty() || s.contains("://") || s.startsWith("file:") || s.startsWith("about:") -> s
            s.startsWith("//") -> "http:$s"
            else -> "http://$s"
        }
    }

    /**
     * Replaces the path segment equal to target by replacement, e.g. ".../main/12" with "/",
     * "main", "information" gives ".../information/12".
     */
    fun replaceApplyUrl(url: String?, separator: String, target: String, replacement: String): String =
        getString(url).split(separator).joinToString(separator) { if (it == target) replacement else it }
}
