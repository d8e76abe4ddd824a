/*
 * Holds one comment with its text, creation time and sender.
 */
package com.jalvetec.business.data

data class CommentItemData(val id: String, val message: String, val createTime: Long, val from: CommentUserData)
