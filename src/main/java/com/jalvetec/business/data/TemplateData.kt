/*
 * A serializable template record that holds counters, media addresses and nested tag, style and
 * user data. Its helpers turn raw counts into short labels and pick a random tag or category. The
 * like state is the presence of great, and toggleGreat keeps timesOfGreat in step with it.
 * Collection state is just whether favorites is null. Toggles change the object in place.
 */
package com.jalvetec.business.data

import android.text.TextUtils
import com.jalvetec.framework.utils.function.isValid
import java.io.Serializable
import java.math.BigDecimal
import java.util.Random

data class TemplateData(
    var id: String,
    var title: String,
    val userId: Int,
    var url: String,
    var thumbnailUrl: String,
    var screen: String,
    val currency: Int,
    val price: String,
    /** 浏览量*/
    val timesOfBrowse: Int,
    var payType: Int,
    val timesOfUse: Int,//使用量
    val timeOfSold: Int,//销量
    val categoryId: Any,
    val categoryTree: Any,
    val direction: Int,
    val createTime: Int,//创建时间
    var timesOfComment: Int,
    var timesOfGreat: Int,
    var duration: Long,
    var great: GreatData ?= null,
    val checkId: String,//审核ID
    val videoUrl: String,//视频地址
    val userInfo: UserInfo?,
    val categoryName: ArrayList<String>?,
    val action: List<ActionData>?,
    val materialType: String?,
    var favorites: Any ?= null,
    var f: Any ?= null,
    val templateStyle: TemplateStyle?=null,
    val templateTag: TemplateTagData?=null,
    var timesOfFavorite:Int=0,//收藏量
    var fileType: Int? = null,
    val isPass:Int=0

) : Serializable {
    /**
     * Declared outside the primary constructor, so data-class equals, hashCode, copy and toString
     * ignore it.
     */
    var isGif: Boolean = false

    /**
     * Fills every required field with empty strings, ones and zeros; direction is 1 here.
     */
    constructor() : this("", "",
        0,  "",
        "", "",
        1, "",
        1, 1, 1,
        1, 1, 1,
        1,  0, 0,
        0,
        0, null, "", "", null, null, null, "")

    /**
     * Same defaults as the no-arg constructor, but with the id "placeholder" and the caller's
     * direction.
     */
    constructor(direction: Int) : this("placeholder", "",
        0,  "",
        "", "",
        1, "",
        1, 1, 1,
        1, 1, 1,
        direction,0, 0,
        0,
        0, null, "", "", null, null, null, "")

    fun getRandomTag(): String {
        var tag:String = ""
        // A null at any link in the chain leaves tags null, so the method returns "".
        val tags = templateTag?.tag?.name?.split(",")
        tags?.let {
            // nextInt(size) yields an index from 0 to size-1. A new Random is made on each call,
            // so repeated calls may return different tags.
            tag = tags[Random().nextInt(tags.size)]
        }
        return tag
    }

    /**
     * 是否获取
     */
    fun isObtained(): Boolean {
        // Any nonzero isPass, negative included, counts as obtained.
        return isPass != 0
    }
    fun getRandomCategory(): String {
        if (categoryName.isValid()) {
            val random = Random()
            // categoryName.isValid() guards the non-null assertion and, with it, the random index.
            return categoryName!![random.nextInt(categoryName.size)]
        }
        return ""
    }

    fun getTimeBorwser(): String {
        return when {
            timesOfBrowse <= 0 -> ""
            timesOfBrowse in 1000..99999 -> {
                val str =
                    BigDecimal(timesOfBrowse.toDouble() / 1000).setScale(
                        1,
                        BigDecimal.ROUND_HALF_UP
                    ).toDouble().toString()
                TextUtils.concat(str, "k").toString()
            }
            timesOfBrowse > 99999 -> {
                val str =
                    BigDecimal(timesOfBrowse.toDouble() / 1000000).setScale(
                        1,
                        BigDecimal.ROUND_HALF_UP
                    ).toDouble().toString()
                TextUtils.concat(str, "m").toString()
            }
            else -> "$timesOfBrowse"
        }
    }

    /**
     * Same formatting rules as getTimeBorwser, applied to timesOfGreat.
     */
    fun getTimeGreat(): String {
        return when {
            timesOfGreat <= 0 -> ""
            timesOfGreat in 1000..99999 -> {
                val str =
                    BigDecimal(timesOfGreat.toDouble() / 1000).setScale(
                        1,
                        BigDecimal.ROUND_HALF_UP
                    ).toDouble().toString()
                TextUtils.concat(str, "k").toString()
            }
            timesOfGreat > 99999 -> {
                val str =
                    BigDecimal(timesOfGreat.toDouble() / 1000000).setScale(
                        1,
                        BigDecimal.ROUND_HALF_UP
                    ).toDouble().toString()
                TextUtils.concat(str, "m").toString()
            }
            else -> "$timesOfGreat"
        }
    }

    /**
     * Same formatting rules as getTimeBorwser, applied to timesOfFavorite.
     */
    fun getTimeFavorite(): String {
        return when {
            timesOfFavorite <= 0 -> ""
            timesOfFavorite in 1000..99999 -> {
                val str =
                    BigDecimal(timesOfFavorite.toDouble() / 1000).setScale(
                        1,
                        BigDecimal.ROUND_HALF_UP
                    ).toDouble().toString()
                TextUtils.concat(str, "k").toString()
            }
            timesOfFavorite > 99999 -> {
                val str =
                    BigDecimal(timesOfFavorite.toDouble() / 1000000).setScale(
                        1,
                        BigDecimal.ROUND_HALF_UP
                    ).toDouble().toString()
                TextUtils.concat(str, "m").toString()
            }
            else -> "$timesOfFavorite"
        }
    }

}

fun TemplateData.isGreat(): Boolean{
    return great != null
}

/**
 * Flips the like state and moves timesOfGreat by one in the same direction, so the label from
 * getTimeGreat follows the change.
 */
fun TemplateData.toggleGreat(){
    if(isGreat()){
        great = null
        timesOfGreat-=1
    }else{
        // The new GreatData is built from this template's id.
        great = GreatData(id)
        timesOfGreat+=1
    }
}

fun TemplateData.isCollection() = (favorites != null)

fun TemplateData.toggleCollection(){
    setCollection(!isCollection())
}

fun TemplateData.setCollection(isCollection: Boolean) {
    // The value 1 only marks the item as collected. Unlike toggleGreat, this leaves
    // timesOfFavorite unchanged.
    this.favorites = if (isCollection) 1 else null
}
