package com.jalvetec.laihuabase.model

/**
 * 分页接口的返回：data 为这一页，total 为总条数
 */
data class Page<T>(val code: Int, val msg: String?, val data: ArrayList<T>, val total: Int)
