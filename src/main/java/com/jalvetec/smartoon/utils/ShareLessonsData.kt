/*
 * Specialises video sharing for a lesson with its own type code and link.
 */
package com.jalvetec.smartoon.utils

import com.jalvetec.laihuabase.http.api.UrlHelper

class ShareLessonsData(var lessonsId:String) : ShareVideoData() {

    override fun getUmMinType(): String {
        return "34"
    }

    override fun getRealShareUrl(it: SHARE_MEDIA): String {
        // Ignores the media argument.
        return UrlHelper.getLessonCollegeUrl() + "/app/college/lessonDetail?id=" + lessonsId
    }
}
