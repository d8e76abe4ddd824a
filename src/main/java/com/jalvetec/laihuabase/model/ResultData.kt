package com.jalvetec.laihuabase.model

val RESULT_DATA_CODE_FIELD = "code"

/**
 * Only the exact code 200 counts as success; other codes count as failure.
 */
val ResultData<*>.isSuccess: Boolean
    get() = this.code == 200
