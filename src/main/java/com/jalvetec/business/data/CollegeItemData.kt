/*
 * A serializable college entry. statusText is derived on each read from isEnd and
 * lessonSynposisUserAssociation, which is a var and can be changed in place.
 */
package com.jalvetec.business.data

import java.io.Serializable

/**
 * A lesson or an offline activity of the college. lessonSynposisUserAssociation is above 0 once the
 * user has signed up for it or bought it.
 */
data class CollegeItemData(
    val id: String,
    val name: String?,
    val coverPicture: String?,
    val description: String?,
    val courseInfo: String?,
    val signUpInfo: String?,
    val price: String?,
    val originalPrice: String?,
    val isFree: Boolean,
    val isEnd: Boolean,
    val address: String?,
    val startTime: String?,
    val endTime: String?,
    var lessonSynposisUserAssociation: Int = 0
) : Serializable {
    fun hasSignUp() = lessonSynposisUserAssociation > 0

    val statusText: String
        get() = when {
            // isEnd is checked first, so an ended item shows this text even after sign-up.
            isEnd -> "已结束"
            hasSignUp() -> "已报名"
            else -> "立即报名"
        }
}
