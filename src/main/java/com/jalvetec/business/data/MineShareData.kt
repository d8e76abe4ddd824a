/*
 * Holds a single id, which may be null.
 */
package com.jalvetec.business.data

data class MineShareData(val id: String?)
