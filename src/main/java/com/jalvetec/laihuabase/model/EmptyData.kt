package com.jalvetec.laihuabase.model

/**
 * 不带数据的接口返回
 */
data class EmptyData(val code: Int, val msg: String?)
