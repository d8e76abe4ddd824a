/*
 * Wraps a Data payload together with its Meta object.
 */
package com.jalvetec.business.data

data class InstagramData(val data: Data, val meta: Meta)
