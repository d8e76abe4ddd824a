/*
 * Wraps an API response with a success check based on its code.
 */
package com.jalvetec.laihuabase.model

val RESULT_DATA_CODE_FIELD = "code"

/**
 * 接口返回：code 200 为成功，total 为列表的总条数
 */
data class ResultData<T>(var code: Int, var msg: String?, var data: T, var total: Int = 0)

fun ResultData<*>.isSuccess(): Boolean = this.code == 200
