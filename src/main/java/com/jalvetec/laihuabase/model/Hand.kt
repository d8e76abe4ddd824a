/*
 * Immutable, Serializable record of a hand's anchor point, resource id and url.
 */
package com.jalvetec.laihuabase.model

import java.io.Serializable

data class Hand(val anchorPointX: Float,
                val anchorPointY: Float,
                val resourceId: String,
                val url: String): Serializable {
}
