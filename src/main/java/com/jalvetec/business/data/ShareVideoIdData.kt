/*
 * Holds one video id, declared non-null, unlike MineShareData's id.
 */
package com.jalvetec.business.data

data class ShareVideoIdData(val id: String)
