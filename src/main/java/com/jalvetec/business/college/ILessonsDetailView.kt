/*
 * Calls a lesson detail screen answers: the introduction, a lesson to play with its uri, the
 * sign-up result and a buy dialog.
 */
package com.jalvetec.business.college

import android.net.Uri
import com.jalvetec.business.data.LessonsDirectoryItemData
import com.jalvetec.business.data.LessonsIntroductionData

interface ILessonsDetailView {
    /** Null when the introduction failed to load. */
    fun updateLessonsDetail(introductionData: LessonsIntroductionData?)
    /** A null uri when the lesson's video could not be had. */
    fun playVideo(lessonsData: LessonsDirectoryItemData, uri: Uri?)
    fun signUp(result: Boolean)
    fun showBuyDialog(isFree: Boolean)
}
