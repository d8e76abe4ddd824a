/*
 * Stores the uploaded file's name as videoUrl, then calls uploadThumbnailPath, so the video upload
 * comes before the thumbnail step. Null result data makes the !! throw.
 */
package com.jalvetec.smartoon.ui.creative

import com.jalvetec.business.data.UploadData
import com.jalvetec.laihuabase.model.ResultData

class VideoUploadCallback(private val data: PublishActivity.ExportData, private val activity: PublishActivity) : (ResultData<UploadData>) -> Unit {
    override fun invoke(it: ResultData<UploadData>) {
        data.videoUrl = it.data!!.filename
        activity.uploadThumbnailPath()
    }
}
