package com.jalvetec.business.data

/**
 * The comment count of the video with this id changed.
 */
data class UpdateCommentData(val id: String, val counter: Int)
