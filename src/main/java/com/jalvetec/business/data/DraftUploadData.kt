/*
 * Pairs a project id with its update time and thumbnail string.
 */
package com.jalvetec.business.data

data class DraftUploadData(val projectId: String, val updateTime: Long, val thumbnail: String)
