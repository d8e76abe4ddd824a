/*
 * Holds a single numeric code, the only field this type keeps.
 */
package com.jalvetec.business.data

data class Meta(val code: Int)
