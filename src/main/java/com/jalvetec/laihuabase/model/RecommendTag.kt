/*
 * An id and name pair for a recommended tag.
 */
package com.jalvetec.laihuabase.model

data class RecommendTag(val id: Int, val name: String)
