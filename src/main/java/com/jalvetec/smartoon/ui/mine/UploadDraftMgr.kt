/*
 * Uploads a draft through a single shared instance. It reads the draft's template JSON on an io
 * thread, uploads each local file the JSON references plus the thumbnail, and swaps those paths
 * for the returned remote filenames. It then posts the rewritten JSON with the draft's metadata
 * through the MineApi uploadDraft call. Callers register callbacks with bindEvent before calling
 * uploadDraft, and progress is reported on a 0 to MAX scale. The compositeDisposable doubles as a
 * busy flag: any subscription it holds blocks a new upload, and it is emptied on success, on
 * failure or by clear.
 */
package com.jalvetec.smartoon.ui.mine

import androidx.collection.ArraySet
import com.jalvetec.business.data.DraftEntity
import com.jalvetec.business.data.DraftUploadData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.isExistFile
import com.jalvetec.framework.utils.file.isExistAbsoluteFile
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.uploadFile
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File

class UploadDraftMgr private constructor() {

    companion object {
        val instance by lazy { UploadDraftMgr() }
    }


    /**
     * Full scale for progress; each file to upload gets an equal integer share of it.
     */
    internal val MAX = 100

    private val compositeDisposable by lazy {
        CompositeDisposable()
    }
    internal var TAG = "UploadDraftMgr"
    private var start: () -> Unit = {}
    internal var progress: (Int, Int) -> Unit = { _: Int, _: Int -> }
    private var succeed: (ResultData<DraftUploadData>) -> Unit = {}
    internal var failed: (Throwable) -> Unit = {}

    /**
     * Replaces every callback at once; any argument left out falls back to a no-op, so callbacks
     * bound earlier are lost.
     */
    fun bindEvent(
        start: () -> Unit = {},
        progress: (Int, Int) -> Unit = { _: Int, _: Int -> },
        end: (ResultData<DraftUploadData>) -> Unit = {},
        failed: (Throwable) -> Unit = {}
    ): UploadDraftMgr {
        this.start = start
        this.progress = progress
        succeed = end
        this.failed = failed
        return this
    }

    fun uploadDraft(draftEntity: DraftEntity?): UploadDraftMgr {
        // A non-empty disposable set means an upload is still running, so a second request only
        // shows a toast.
        if (compositeDisposable.size() != 0) {
            toastS(R.string.mine_draft_already_uploaded)
            return this
        }
        // A null draft starts nothing and fires no callbacks.
        if (draftEntity != null) {
            start()
            Observable
                .fromCallable {
                    val jsonString = FileTools.getStringFromFile(draftEntity.templateJsonPath)
                    // Blank or missing JSON ends the chain in the error handler below, which
                    // reports it through failed on the main thread.
                    if (jsonString.isNullOrBlank()) {
                        throw Throwable("Json string is null")
                    } else {
                        handleModel(jsonString, draftEntity)
                    }
                }
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { compositeDisposable.add(it) }
                .subscribe(
                    { uploadDraftJson(draftEntity, it) },
                    {
                        // report the failure on the main thread
                        Observable.just(failed)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext { f ->
                                    f(it)
                                    // Clearing here releases the busy state so a new upload can
                                    // start.
                                    compositeDisposable.clear()
                                }
                                .doOnSubscribe{ compositeDisposable.add(it) }
                                .subscribe()
                    }
                )
        }
        return this
    }

    @Throws(Throwable::class)
    internal fun handleModel(it: String, draftEntity: DraftEntity): String {
        // The parsed model is only checked for null; the raw string is what gets rewritten.
        parseJsonTemplateModel(it)
                ?: throw Throwable("Model is null")
        val waitUploadSet = getWaitUploadSet(it, draftEntity)
        var localJsonStr = it
        if (waitUploadSet.isEmpty()) {
            return localJsonStr
        }
        // For example, four files give a share of 25; more than 100 files give a share of 0, so
        // progress stays at 0 until the final MAX.
        val averageTotal = MAX / waitUploadSet.size
        Logger.t(TAG).d("averageTotal: $averageTotal")
        Logger.t(TAG).d("waitUrl: $waitUploadSet")
        val uploadMap = HashMap<String, String>()
        waitUploadSet.forEachIndexed { index, s ->
            if (s.isExistFile()) {
                val disposable = uploadFile(File(s), {
                    val url = it.data.filename
                    uploadMap[s] = url
                }, { max, total ->
                    Logger.t(TAG).d(" progress threa: ${Thread.currentThread().name} ")
                    // Maps per-file progress into this file's slot: with a share of 25, index 2
                    // and a reported 50, this gives 50 * 25 / 100 + 2 * 25 = 12 + 50 = 62.
                    progress(max * averageTotal / MAX + index * averageTotal, MAX)
                })
                compositeDisposable.add(disposable)
            }
        }

        Logger.t(TAG).d("uploadMap: $uploadMap")

        // Any path in the set that was skipped, or has no recorded remote name when this check
        // runs, fails the whole draft.
        if (uploadMap.keys.size < waitUploadSet.size) {
            //有的本地文件上传失败了
            throw Exception("there has local file upload failed")
        }
        // Plain text replacement, so every occurrence of a local path in the JSON is swapped, not
        // just the first.
        uploadMap.forEach {
            localJsonStr = localJsonStr.replace(it.key, it.value)
        }
        // The thumbnail path is swapped for its remote name; a thumbnail absent from the map
        // becomes null.
        draftEntity.thumbnailUrl?.let { url ->
            draftEntity.thumbnailUrl = uploadMap[url]
        }
        return localJsonStr
    }

    /**
     * Collects candidate local paths into an ArraySet, so a path referenced several times is
     * uploaded once.
     */
    private fun getWaitUploadSet(model: String, draftEntity: DraftEntity): ArraySet<String> {
        val set = ArraySet<String>()
        if (draftEntity.thumbnailUrl.isExistFile()) {
            set.add(draftEntity.thumbnailUrl!!)
        }
        // Splitting on double quotes makes every quoted JSON value a candidate; only those naming
        // an existing absolute file are kept.
        val split = model.split("\"")
        if (isValid(split)) {
            split.forEach {
                if (isExistAbsoluteFile(it)) {
                    set.add(it)
                }
            }
        }
        return set
    }

    private fun parseStr(obj: Any, waitUploadUrl: android.util.ArraySet<String>) {

    }

    /**
     * The request is only built and sent when jsonString is non-null.
     */
    private fun uploadDraftJson(data: DraftEntity, jsonString: String?) {
        val api = RetrofitMgr
                .jalvetecRetrofit
                .create(JalveTecApi.MineApi::class.java)

        val body = HashMap<String, Any?>()
        body["title"] = data.title
        jsonString?.let {
            body["data"] = it
            body["projectId"] = data.templateId
            // A missing thumbnail is sent as an empty string rather than null.
            body["thumbnailUrl"] = (data.thumbnailUrl ?: "")
            body["time"] = data.time
            body["style"] = data.styleId
            val disposable = api.uploadDraft(body as HashMap<String, Any>).callBack(
                {
                    toastS(R.string.mine_draft_upload_succeed)
                    // Progress is set to full before succeed is called, so listeners see
                    // completion first.
                    progress(MAX, MAX)
                    succeed(it)
                    compositeDisposable.clear()
                },
                {
                    toastS(R.string.mine_draft_upload_failed)
                    failed(it)
                    compositeDisposable.clear()
                }
            )
            compositeDisposable.add(disposable)
        }
    }

    /**
     * Cancels any running upload and lets the next uploadDraft start.
     */
    fun clear() {
        compositeDisposable.clear()
    }
}
