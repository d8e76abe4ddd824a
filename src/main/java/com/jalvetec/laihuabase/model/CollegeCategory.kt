package com.jalvetec.laihuabase.model

import java.io.Serializable

/**
 * 学院的分类，type 取 ValueOf.CollegeItemType
 */
data class CollegeCategory(
    val id: Int,
    val name: String,
    val sort: Int,
    val status: Int,
    val iconUrl: String,
    val description: String,
    val type: Int
) : Serializable
