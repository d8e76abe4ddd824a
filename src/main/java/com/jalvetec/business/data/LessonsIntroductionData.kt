/*
 * Gson fills this class. Prices stay as text, and the JSON key isFree lands in the property free.
 */
package com.jalvetec.business.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * A lesson's introduction. lessonSynposisUserAssociation is above 0 once the user has bought it or
 * signed up.
 */
data class LessonsIntroductionData(
    val id: String,
    val name: String?,
    val description: String?,
    val coverPicture: String?,
    val lecturer: String?,
    val lecturerHeadImage: String?,
    val price: String?,
    val originalPrice: String?,
    @SerializedName("isFree") val free: Boolean,
    val lessonSynposisUserAssociation: Int
) : Serializable {
    /**
     * Exposes free under the JSON key's name, isFree.
     */
    fun isFree() = free
}
