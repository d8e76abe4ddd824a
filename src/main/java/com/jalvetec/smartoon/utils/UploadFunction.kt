/*
 * Uploads a local file as a multipart part named "filename" through the common Retrofit API,
 * reporting write progress, and derives the MIME type and the backend "type" value from the file
 * name's ending. Two Observable builders create the request: the with-user one also sends a params
 * map with a "type" entry added. Wrappers then subscribe those builders, either on the IO
 * scheduler with callBack, with callBackInternal and no scheduler, or by only logging errors. Name
 * checks are case-insensitive suffix matches without a dot, so order among checks decides the
 * result.
 */
package com.jalvetec.smartoon.utils

import com.jalvetec.business.data.UploadData
import com.jalvetec.business.data.UploadWithUserData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.callBackInternal
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Subscribes the request on the IO scheduler and passes results to success or failed through
 * callBack; the returned Disposable can cancel it.
 */
fun uploadFileWithUser(
    file: File,
    params: HashMap<String, String>,
    success: (ResultData<UploadWithUserData>) -> Unit = {},
    failed: (Throwable) -> Unit = {},
    progress: (Int, Long) -> Unit = { _, _ -> }
): Disposable {
    return uploadFileWithUser(file, params, progress)
        .subscribeOn(Schedulers.io())
        .callBack(success, failed)
}

/**
 * Builds the same request but sets no scheduler here, so where work runs depends on
 * callBackInternal and the calling thread.
 */
fun uploadFileWithUserInternal(
    file: File,
    params: HashMap<String, String>,
    success: (ResultData<UploadWithUserData>) -> Unit = {},
    failed: (Throwable) -> Unit = {},
    progress: (Int, Long) -> Unit = { _, _ -> }
): Disposable {
    return uploadFileWithUser(file, params, progress)
        .callBackInternal(success, failed)
}

fun uploadFileWithUser(
    file: File,
    params: HashMap<String, String>,
    progress: (Int, Long) -> Unit = { _, _ -> }): Observable<ResultData<UploadWithUserData>> {
    // The MIME type comes from the file name only, not from its content; for example "clip.MP4"
    // gives video/mp4.
    val mediaType = getFileMediaType(file.name)
    val requestFile =
        RequestBody.create(mediaType, file)
    Logger.t("uploadImg").d("getName : ${file.name}")
    // Wrapping the body lets UploadFileRequestBody report progress through the callback while the
    // file is written.
    val uploadFileRequestBody = UploadFileRequestBody(requestFile, progress)
    val body = MultipartBody.Part.createFormData("filename", file.name, uploadFileRequestBody)
    // This writes into the caller's own map, so the map still holds "type" after the call; for
    // example "song.mp3" sets it to "music".
    params["type"] = getFileParamsType(file.name)
    return RetrofitMgr.commonRetrofit
        .create(JalveTecApi.CommonApi::class.java)
        .uploadFileWithUser(body, params).build()
}

/**
 * Like uploadFileWithUser with callbacks: subscribes on the IO scheduler and delivers results
 * through callBack.
 */
fun uploadFileMain(
    file: File,
    success: (ResultData<UploadData>) -> Unit = {},
    failed: (Throwable) -> Unit = {},
    progress: (Int, Long) -> Unit = { _, _ -> }
): Disposable {
    return uploadFile(file, progress)
        .subscribeOn(Schedulers.io())
        .callBack(success, failed)
}

/**
 * No subscribeOn is applied, matching uploadFileWithUserInternal.
 */
fun uploadFile(
    file: File,
    success: (ResultData<UploadData>) -> Unit = {},
    failed: (Throwable) -> Unit = {},
    progress: (Int, Long) -> Unit = { _, _ -> }
): Disposable {
    return uploadFile(file, progress)
        .callBackInternal(success, failed)
}

fun uploadFile(
    file: File,
    success: (ResultData<UploadData>) -> Unit = {},
    progress: (Int, Long) -> Unit = { _, _ -> }
): Disposable {
    // Only success is handled: errors are only logged, and no scheduler is set
    // here.
    return uploadFile(file, progress)
        .doOnNext(success)
        .subscribe({}, { Logger.t("uploadImg").e(it, "uploadFile failed") })
}

/**
 * Same multipart setup as the with-user builder, but sends no params map and no "type" field.
 */
fun uploadFile(
    file: File,
    progress: (Int, Long) -> Unit = { _, _ -> }
): Observable<ResultData<UploadData>> {
    val mediaType = getFileMediaType(file.name)
    val requestFile =
        RequestBody.create(mediaType, file)
    Logger.t("uploadImg").d("getName : ${file.name}")
    val uploadFileRequestBody = UploadFileRequestBody(requestFile, progress)
    val body = MultipartBody.Part.createFormData("filename", file.name, uploadFileRequestBody)
    return RetrofitMgr.commonRetrofit
        .create(JalveTecApi.CommonApi::class.java)
        .uploadFile(body).build()
}

/**
 * 对应后台的 type 参数：video、music 或 pic
 */
fun getFileParamsType(name: String) =
    if (isVideo(name)) "video" else if (isAudio(name)) "music" else "pic"

/**
 * 创建文件对应的类型
 */
fun getFileMediaType(name: String): MediaType =
    when {
        // The first matching branch wins, so a name accepted by ImageUtils.isImage gets image/png,
        // and the svg test runs only after the video test fails.
        ImageUtils.isImage(name) -> MediaType.parse("image/png")!!
        isVideo(name) -> MediaType.parse("video/mp4")!!
        name.toLowerCase().endsWith("svg") -> MediaType.parse("image/svg")!!
        isAudio(name) -> MediaType.parse("audio/mp4")!!
        isGif(name) -> MediaType.parse("audio/gif")!!
        isJson(name) -> MediaType.parse("application/json")!!
        else -> MediaType.parse("application/octet-stream")!!
    }


/**
 * Matches any name ending in "gif", with or without a dot before it.
 */
fun isGif(name: String): Boolean {
    val lowerName = name.toLowerCase()
    return lowerName.endsWith("gif")
}

fun isJson(name: String): Boolean {
    val lowerName = name.toLowerCase()
    return lowerName.endsWith("json")
}

/**
 * For example "Track.WAV" lowercases to "track.wav" and matches; both "aac" and "acc" endings are
 * accepted.
 */
fun isAudio(name: String): Boolean {
    val lowerName = name.toLowerCase()
    return lowerName.endsWith("mp3") || lowerName.endsWith(
        "acc"
    ) || lowerName.endsWith("aac") || lowerName.endsWith("ogg") || lowerName.endsWith("wav")
}

/**
 * Only the mp4 ending counts as video, so getFileParamsType maps a name such as "movie.mov" to
 * "pic".
 */
fun isVideo(name: String): Boolean {
    val lowerName = name.toLowerCase()
    return lowerName.endsWith("mp4")
}
