/*
 * A tab pairs text and a file type with a mutable list and two flags, which default to enabled and
 * no show-more.
 */
package com.jalvetec.laihuabase.model

import com.jalvetec.laihuabase.constants.ValueOf

/**
 * 制作页素材分类的一个标签
 */
class MaterialCategoryModel(
    val text: String,
    val fileType: ValueOf.ElementFileType,
    val list: MutableList<Any> = mutableListOf(),
    val isEnable: Boolean = true,
    val isShowMore: Boolean = false
) {
    /**
     * Gives each instance a fresh empty list when only the flags are passed.
     */
    constructor(text: String, fileType: ValueOf.ElementFileType, isEnable: Boolean, isShowMore: Boolean) :
            this(text, fileType, mutableListOf(), isEnable, isShowMore)
}
