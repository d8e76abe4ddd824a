/*
 * Describes the sender that CommentItemData embeds in its from field.
 */
package com.jalvetec.business.data

data class CommentUserData(val sex: Int, val nickname: String, val headImgUrl: String, val userId: Long)
