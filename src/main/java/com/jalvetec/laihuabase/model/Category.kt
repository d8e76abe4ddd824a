/*
 * Serializable id and name pair for a category, compared by value as a data class.
 */
package com.jalvetec.laihuabase.model

import java.io.Serializable

data class Category(
    val id:Int,
    val name:String
):Serializable
