/*
 * Stores the uploaded file's name as coverUrl, then calls publishVideo. If the result has null
 * data, the !! throws before publishing.
 */
package com.jalvetec.smartoon.ui.creative

import com.jalvetec.business.data.UploadData
import com.jalvetec.laihuabase.model.ResultData

class ThumbnailUploadCallback(private val data: PublishActivity.ExportData, private val activity: PublishActivity) : (ResultData<UploadData>) -> Unit {
    override fun invoke(it: ResultData<UploadData>) {
        data.coverUrl = it.data!!.filename
        activity.publishVideo()
    }
}
