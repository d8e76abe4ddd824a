/*
 * A status code; isOk is true for exactly 200.
 */
package com.jalvetec.business.data

data class CodeData(val code: Int) {
    fun isOk() = code == 200
}
