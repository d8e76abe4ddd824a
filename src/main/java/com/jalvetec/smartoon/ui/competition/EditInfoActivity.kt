/*
 * Builds the screen where a user titles a competition entry, chooses its cover and submits the
 * video. The `video` property is read from the launching intent. A local file has a null id: it is
 * uploaded on start, and its first frame becomes the default cover. A server video has an id and
 * keeps its own thumbnail. On submit, a cover chosen or extracted locally is uploaded first, and
 * its filename goes to `commit`. `commit` then picks one of two endpoints depending on whether an
 * id exists. The `committing` flag and the enabled state of the commit button gate submission
 * while uploads and requests run.
 */
package com.jalvetec.smartoon.ui.competition

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import com.jalvetec.business.data.VideoData
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.function.click
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.imgselector.entity.LocalMedia
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.base.GlideApp
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.utils.openVideo
import com.jalvetec.smartoon.utils.uploadFileMain
import com.jalvetec.smartoon.utils.uploadFileWithUser
import com.orhanobut.logger.Logger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_edit_info.*
import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern

class EditInfoActivity : BaseActivity<BasePresenter>() {

    companion object {
        const val KEY_VIDEO = "video"
        const val KEY_LOCAL_VIDEO = "local_video"
    }

    /**
     * Set when a submit starts and cleared by either `showCommitMsg` overload, so repeated taps
     * cannot start parallel submissions.
     */
    private var committing = false

    private val compositeDisposable = CompositeDisposable()

    private val commitApi by lazy {
        RetrofitMgr.commonRetrofit.create(JalveTecApi.CompetitionApi::class.java)
    }

    /**
     * Path of the cover file to upload on submit. `showDefaultCover` fills it with the extracted
     * frame for local videos, and `onActivityResult` replaces it with a picked image. It stays
     * blank for server videos until the user picks one.
     */
    var localCoverPath = ""
    /**
     * Server URL of the uploaded local video; it stays blank until `uploadLocalVideo` succeeds.
     */
    private var localVideoUrl = ""

    /**
     * The local media extra takes precedence over the server extra. One of the two must be
     * present, because the fallback casts the serializable extra directly to `VideoData`.
     */
    private val video by lazy {
        intent.extras?.getParcelable<LocalMedia>(KEY_LOCAL_VIDEO)?.let {
            CompetitionVideo(
                    id = null,
                    url = it.path,
                    thumbnailUrl = it.mCover
            )
        } ?: (intent.extras?.getSerializable(KEY_VIDEO) as VideoData).let {
            CompetitionVideo(
                    id = it.id,
                    title = it.title,
                    url = it.url.getRealUrl(),
                    thumbnailUrl = it.thumbnailUrl.getRealUrl()
            )
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        // Runs before any listeners are set up. It is the first read of the lazy `video`, and it
        // starts the frame extraction that sets `localCoverPath`.
        showDefaultCover()
        et_title.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                tv_count.text = "${et_title.text.length}/32"
            }

        })
        // Each inserted chunk must match the pattern in full, or the whole chunk is dropped. For
        // example, pasting "ab c" inserts nothing because of the space, while "abc_1" is kept. The
        // length filter then caps the title at 32 characters.
        et_title.filters = arrayOf(InputFilter { source, start, end, _, _, _ ->
            val p = Pattern.compile("[a-zA-Z0-9_\u4E00-\u9FA5]+")
            val m = p.matcher(source.subSequence(start, end))
            if (!m.matches()) "" else source.subSequence(start, end)
        }, InputFilter.LengthFilter(32))
        val tvChangeCover = tv_change_cover
        // Request code 189 is the one `onActivityResult` handles. The 1280x720 ratio crops the
        // picked image to the cover's shape.
        tvChangeCover.click {
            PictureSelector.create(this)
                           .openGallery(PictureMimeType.ofImage())
                           .freeStyleCropEnabled(false)
                           .withAspectRatio(1280, 720)
                           .compress(true)
                           .isShowOverlay(true)
                           .compressGrade(4)
                           .forResult(189)
        }
        iv_cover.setOnClickListener {
            openVideo(this@EditInfoActivity, video.url)
        }
        // Local videos have an empty default title, so the field starts empty and the commit
        // button starts disabled.
        et_title.setText(video.title)

        et_name.text = AccountMgr.getAccountInfo()?.nickname ?: ""
        updateCommitBtnState()
        // A second watcher, separate from the counter one, so the button state follows every title
        // edit.
        et_title.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateCommitBtnState()
            }

        })
        btn_commit.setOnClickListener {
            if (committing) return@setOnClickListener
            // When the competition refuses another entry, the dialog's second action opens the
            // user's own entries and closes this screen. No upload or request is started.
            if (!CompetitionMgr.canSubmit()) {
                val dialog = getDialogInstance("取消", "查看参赛作品", "本次大赛只支持上传1个参赛作品")
                dialog.callback({}, {
                    startActivity(Intent(this@EditInfoActivity, MineCompetitionActivity::class.java))
                    finish()
                }, {})
                dialog.isCancelable = false
                dialog.show(supportFragmentManager, "dialog")
                return@setOnClickListener
            }

            committing = true
            // For local videos this branch is always taken once the frame has been extracted.
            // Submission then waits for the cover upload, and only that upload's returned filename
            // is sent.
            if (localCoverPath.isNotBlank()) {
                uploadFileMain(File(localCoverPath),
                        success = {
                            if (it.code == 200) {
                                commit(it.data.filename)
                            } else {
                                showCommitMsg(false)
                            }
                        },
                        failed = {
                            it.printStackTrace()
                            showCommitMsg(false)
                        },
                        progress = { _, _ -> }
                )
            } else {
                commit(video.thumbnailUrl)
            }
        }
        // Only local videos start an upload on entry, and the progress views are shown just for
        // that case.
        video.id?.let {
            //有id说明是离线草稿视频，还存在服务器上
        } ?: run {
            showUploadProgress(true)
            uploadLocalVideo()
        }
    }

    /**
     * Chooses which `commit` overload runs from whether the video already lives on the server.
     * Server videos pass their id and stored URL; local ones pass the uploaded URL with a blank
     * id.
     */
    private fun commit(coverUrl: String) {
        video.id?.let {
            //有id说明是离线草稿视频，还存在服务器上
            commit(video.url, coverUrl, et_title.text.toString(), video.id!!)
        } ?: run {
            commit(localVideoUrl, coverUrl, et_title.text.toString())
        }
    }

    /**
     * A blank `videoId` selects the endpoint that registers an uploaded URL. Otherwise the
     * endpoint that references an existing server video is used, and `url` is not sent. In both
     * branches the competition id comes from `CompetitionMgr`.
     */
    private fun commit(url: String, coverUrl: String, title: String, videoId: String = "") {
        val s = if (videoId.isBlank()) {
            commitApi.commitLocalCompetitionWorks(CompetitionMgr.getCompetitionId().toString(), url, coverUrl, title)
        } else {
            commitApi.commitCompetitionWorks(videoId, CompetitionMgr.getCompetitionId().toString(), coverUrl, title)
        }
        // A non-200 reply shows the server's message, and a network error shows a fixed text. Both
        // paths go through `showCommitMsg(String)`, which clears `committing`.
        compositeDisposable += s.schedule().subscribe({
            if (it.code == 200) {
                showCommitMsg(true)
            } else {
                showCommitMsg(it.msg!!)
            }
        }, {
            showCommitMsg("投稿失败")
            it.printStackTrace()
        }
        )
    }

    /**
     * Turns the status label into a retry control. Tapping it restores the uploading look and
     * swaps in an empty listener before re-uploading, so one failure allows only one retry tap.
     */
    private fun showUploadFailed() {
        tv_upload.setText(R.string.upload_again)
        tv_upload.setTextColor(Color.parseColor("#5287FF"))
        tv_upload.setOnClickListener {
            tv_upload.setText(R.string.uploading2)
            tv_upload.setTextColor(Color.parseColor("#323232"))
            tv_upload.setOnClickListener {}
            uploadLocalVideo()
        }
    }

    /**
     * Progress callbacks drive `pb` directly. Success stores the URL and re-evaluates the button;
     * a non-200 reply and an error both lead to the retry state.
     */
    private fun uploadLocalVideo() {
        compositeDisposable += uploadFileWithUser(File(video.url), hashMapOf(),
                success = {
                    if (it.code == 200) {
                        // Commit uses this uploaded url. Until it is set, the button stays
                        // disabled through the url check.
                        localVideoUrl = it.data.url!!
                        tv_upload.setText(R.string.upload_success)
                        updateCommitBtnState()
                    } else {
                        showUploadFailed()
                    }
                },
                failed = {
                    //show upload failed retry
                    Logger.e(it, "upload failed")
                    showUploadFailed()
                },
                progress = { i, _ ->
                    pb.progress = i
                })
    }

    private fun showDefaultCover() {
        // Runs on the io scheduler because frame extraction and JPEG writing block. The Glide load
        // runs on the main thread.
        compositeDisposable += Single.create<String> { emitter ->
            video.id?.let {
                //有id说明是离线草稿视频，还存在服务器上
                emitter.onSuccess(video.thumbnailUrl)
            } ?: run {
                // The same cache file is overwritten each time this screen opens. The frame at
                // time 0 is saved at full JPEG quality.
                val cover = File(cacheDir, "cover.jpg")
                localCoverPath = cover.absolutePath
                val mmr = MediaMetadataRetriever()
                mmr.setDataSource(video.url)
                val bitmap = mmr.getFrameAtTime(0)
                val fos = FileOutputStream(cover)
                bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
                emitter.onSuccess(localCoverPath)
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    GlideApp.with(this)
                            .load(it)
                            .centerCrop()
                            .into(iv_cover)
                }, {
                    Logger.e(it, "show default cover error")
                })

    }

    /**
     * Toggles the background bar, the progress bar and the status label together.
     */
    private fun showUploadProgress(visible: Boolean) {
        setVisible(visible, pb_bg, pb, tv_upload)
    }

    /**
     * On success, the dialog's callback opens the user's entries and closes this screen. On
     * failure, the button state is refreshed and the generic failure text is shown through the
     * string overload.
     */
    private fun showCommitMsg(msgRes: Boolean) {
        if (msgRes) {
            committing = false
            val dialog = getDialogInstance("知道了", "您的作品已投稿至视频大赛", false)
            dialog.callback {
                startActivity(Intent(this@EditInfoActivity, MineCompetitionActivity::class.java))
                finish()
            }
            dialog.show(supportFragmentManager, "dialog")
        } else {
            updateCommitBtnState()
            showCommitMsg("投稿失败")
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must tap its single button. `committing` is
     * cleared here, which re-arms the commit button.
     */
    private fun showCommitMsg(msg: String) {
        committing = false
        getDialogInstance("好的", msg)
                .apply {
                    isCancelable = false
                }
                .show(supportFragmentManager, "dialog")
    }

    /**
     * Back press only leaves after confirmation: the first callback, bound to the discard label,
     * calls the default back handling.
     */
    override fun onBackPressed() {
        val dialog = getDialogInstance(getString(R.string.draft_crash_restore_discard),
                getString(R.string.cancel),
                "您确定要放弃参加大赛吗")
        dialog.callback({
            super.onBackPressed()
        })

        dialog.show(supportFragmentManager, "dialog")
    }

    override fun getResId(): Int {
        return R.layout.activity_edit_info
    }


    /**
     * A null `id` marks a local file not yet on the server. `url` is then a local path; otherwise
     * it is a resolved server URL.
     */
    data class CompetitionVideo(
            val id: String?,
            val title: String = "",
            val url: String,
            val thumbnailUrl: String
    )

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                189 -> {
                    // Only the first selected item is used. Its path becomes the cover to upload,
                    // replacing the extracted frame or the server thumbnail.
                    val localMedia = PictureSelector.obtainMultipleResult(data)[0]
                    localCoverPath = localMedia.availablePath
                    GlideApp.with(this)
                            .load(File(localCoverPath))
                            .into(iv_cover)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Called at init, on every title change, after a successful video upload and after a failed
     * submission.
     */
    private fun updateCommitBtnState() {
        // Commit needs a non-blank title, plus either a server-side video (id set) or a finished
        // local upload (uploaded url set).
        btn_commit.isEnabled = et_title.text.isNotBlank() && (video.id != null || localVideoUrl.isNotBlank())

    }


    override fun onDestroy() {
        super.onDestroy()
        // Clearing drops pending upload, commit and cover callbacks so they cannot touch views
        // after destroy.
        compositeDisposable.clear()
    }
}
