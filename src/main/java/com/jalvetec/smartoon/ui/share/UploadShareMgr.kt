package com.jalvetec.smartoon.ui.share

import com.jalvetec.business.data.UploadCloudData
import com.jalvetec.smartoon.utils.uploadFileWithUser
import java.io.File

/**
 * Uploads the files queued for the share center one after another, reporting how many of the
 * batch are done; the failed ones are kept to be retried or dropped.
 */
class UploadShareMgr private constructor() {

    companion object {
        @get:JvmName("instance")
        val instance by lazy { UploadShareMgr() }

        fun getInstance() = instance
    }

    private val waitList = ArrayList<UploadCloudData>()
    private val mistakeList = ArrayList<UploadCloudData>()
    private var isUploading = false
    private var done = 0
    private var total = 0

    private var start: (Int) -> Unit = {}
    private var progress: (Int, Int) -> Unit = { _, _ -> }
    private var success: () -> Unit = {}
    private var mistake: (List<UploadCloudData>, Int) -> Unit = { _, _ -> }

    fun bindStart(start: (Int) -> Unit) {
        this.start = start
    }

    fun bindProgress(progress: (Int, Int) -> Unit) {
        this.progress = progress
    }

    fun binSuccess(success: () -> Unit) {
        this.success = success
    }

    fun bindMistake(mistake: (List<UploadCloudData>, Int) -> Unit) {
        this.mistake = mistake
    }

    fun addUpload(data: UploadCloudData) {
        addUploadList(listOf(data))
    }

    /**
     * A list queued while a batch runs joins that batch; otherwise it starts a new one.
     */
    fun addUploadList(list: List<UploadCloudData>) {
        if (list.isEmpty()) return
        waitList.addAll(list)
        if (isUploading) {
            total += list.size
            progress(done, total)
            return
        }
        isUploading = true
        done = 0
        total = list.size
        start(total)
        uploadNext()
    }

    fun tryUploadMistake() {
        val list = ArrayList(mistakeList)
        mistakeList.clear()
        addUploadList(list)
    }

    fun clearMistake() {
        mistakeList.clear()
    }

    private fun uploadNext() {
        if (waitList.isEmpty()) {
            isUploading = false
            if (mistakeList.isEmpty()) success() else mistake(ArrayList(mistakeList), mistakeList.size)
            return
        }
        val data = waitList.removeAt(0)
        val path = data.url
        if (path == null || !File(path).exists()) {
            mistakeList.add(data)
            uploadNext()
            return
        }
        uploadFileWithUser(File(path), params(data), {
            done++
            progress(done, total)
            uploadNext()
        }, {
            mistakeList.add(data)
            uploadNext()
        })
    }

    private fun params(data: UploadCloudData): HashMap<String, String> {
        val params = hashMapOf("duration" to data.duration.toString(), "width" to data.width.toString(), "height" to data.height.toString())
        data.direction?.let { params["direction"] = it.toString() }
        data.name?.let { params["name"] = it }
        data.musicType?.let { params["musicType"] = it.toString() }
        data.coverUrl?.let { params["coverUrl"] = it }
        data.author?.let { params["author"] = it }
        return params
    }
}
