/*
 * Lets the user add picture, GIF and video material to the current scene, from the device gallery
 * or from a cloud file picker. The two grid items open the image or video selector, and each
 * picker's result comes back through onActivityResult keyed by request code. Picked videos are
 * probed and may be transcoded with FFmpeg to a size from getSupportSize before being added. Every
 * path ends in addImageOrGifSprite or addVideoSprite, which either replace the selected sprite or
 * add a new one, depending on iCreativeView's replace mode. Async work is registered on mPresenter
 * as disposables.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.app.Activity
import android.content.Intent
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Bundle
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.http.fetchMaterialFile
import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.drawable
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.imgselector.decoration.DividerGrid
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf.ElementFileType
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.PictureMaterial
import com.jalvetec.laihuabase.model.VideoMaterial
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.utils.videoDimension
import com.jalvetec.laihuabase.widget.refreshlayout.SmartRefreshLayout
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.CloudFileActivity
import com.jalvetec.smartoon.ui.creative.sprite.SpriteFactory
import com.jalvetec.smartoon.ui.creative.util.uploadHandleData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.io.File
import java.util.UUID

class UpLoadFragment: AbsElementFragment() {

    companion object {
        /**
         * Extra key under which the cloud file picker returns the chosen material, either a
         * PictureMaterial or a VideoMaterial.
         */
        const val EXTRA_MATERIAL = "material"
        private val CHOOSE_REQUEST_CLOUD_FILE = 1
    }

    init {
        // The presenter collects the Rx disposables created in onActivityResult.
        mPresenter = BasePresenter()
    }

    /**
     * List order matters: onClick maps position 0 to the image picker and position 1 to the video
     * picker.
     */
    private val data = arrayListOf<Data>(
            Data(getS(R.string.upload_pic), R.drawable.icon_upload_image),
            Data(getS(R.string.upload_video), R.drawable.ic_upload_video))

    override fun notifyDataChange() {
        view?.findViewById<RecyclerView>(R.id.material_rv)?.adapter?.notifyDataSetChanged()
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // The grid is centred by padding both sides equally. For example, with a 1080px screen,
        // 300px items and 66px spacing, startPadding is (1080 - 600 - 66) / 2 = 207px.
        val space = dip2px(22f)
        val totalWidth = data.size * ViewUtils.getDimenPx(R.dimen.item_material_h)
        val startPadding = (ViewUtils.screenWidth - totalWidth - (data.size - 1) * space) * 0.5f
        view!!.findViewById<RecyclerView>(R.id.material_rv).setPadding(startPadding.toInt(),
                view!!.findViewById<RecyclerView>(R.id.material_rv).paddingTop,startPadding.toInt(),view!!.findViewById<RecyclerView>(R.id.material_rv).paddingBottom)
        view!!.findViewById<RecyclerView>(R.id.material_rv).addItemDecoration(DividerGrid(space, false))
        // Span count equals the item count, so all items sit on a single row.
        view!!.findViewById<RecyclerView>(R.id.material_rv).layoutManager = GridLayoutManager(context, data.size)
        view!!.findViewById<RecyclerView>(R.id.material_rv).adapter = AcrobatAdapter<Data> {
            itemDSL {
                resId(R.layout.item_upload)
                showItem { item, position, view ->
                    view.findViewById<TextView>(R.id.item_upload_text).text = item.text
                    // A resId of -1 is the Data default and means the item gets no top icon.
                    if (item.resId != -1) {
                        view.findViewById<TextView>(R.id.item_upload_text).drawable {
                            drawTop(item.resId)
                        }
                    }

                    //为第一个上传gif的item 添加气泡提示
                    if (position == 0 && !SPUtils.getBoolean("gif_function_tips_key", false)) {
                        // Waits for a global layout so the item has its real position and size,
                        // then removes itself so the tip is shown once per binding.
                        view.rootView!!.viewTreeObserver.addOnGlobalLayoutListener(
                                object : ViewTreeObserver.OnGlobalLayoutListener {
                                    override fun onGlobalLayout() {
                                        val location = IntArray(2)
                                        view.getLocationInWindow(location)
                                        val statusByHeight = StatusBarUtil.getStatusBarHeight(activity)
                                        val contentView = LayoutInflater.from(view.context).inflate(R.layout.toast_gif_upload_layout, null, false)
                                        // Centres the bubble horizontally on the item, shifted
                                        // 15dp left, and places it one item height above. The
                                        // status bar height is subtracted because
                                        // getLocationInWindow measures from the window top.
                                        ToastUtils.showView(contentView, Gravity.TOP or Gravity.LEFT,
                                                location[0] + view.width / 2 - dip2px(15f),
                                                location[1] - statusByHeight - view.height + dip2px(10f))
                                        SPUtils.putBoolean("gif_function_tips_key", true)

                                        view.rootView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                                    }
                                }
                        )
                    }
                }

                onClick { item, position ->
                    when (position) {
                        0 -> {
                            eventU("create_click_upload_photo")
                            openGallery()
                        }
                        1 -> {
                            eventU("crerte_local_video")
                            // The video limit is checked before the selector opens, so a forbidden
                            // pick never reaches onActivityResult.
                            if (!canAddVideo()) {
                                toastS(R.string.hint_scene_limit_one_video)
                                return@onClick
                            }
                            // The result arrives in onActivityResult with request code 190.
                            PictureSelector.create(this@UpLoadFragment)
                                    .openGallery(PictureMimeType.ofVideo())
                                    .isShowCamera(false)
                                    .notChooseVideoSecond(20)
                                    .forResult(190)
                        }
                        2 -> {
                            startActivityForResult(Intent(context, CloudFileActivity::class.java), CHOOSE_REQUEST_CLOUD_FILE)
                        }
                    }
                }
            }
        }.apply { setData(this@UpLoadFragment.data) }
    }

    /**
     * Opens the image selector with GIFs allowed and compression on, capped at 512 KB and at sizes
     * derived from the phone's width and height. The result returns with request code 189.
     */
    fun openGallery() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .isGif(true)
                .compress(true)
                .previewGif(true)
                .compressGrade(4)
                .compressMaxKB(512)
                .isShowOverRotate(true)
                .compressWH(ViewUtils.computeDistanceWithPhoneWidth(2, 1), ViewUtils.computeDistanceWithPhoneHeight(2, 1))
                .forResult(189)
    }

    /**
     * A scene holds at most one video sprite. The method returns true when there are no sprites or
     * no video sprites. When a video exists, adding is allowed only in replace mode while the
     * first video sprite is selected, so the replacement keeps the count at one.
     */
    fun canAddVideo(): Boolean {
        if (SceneEntitySetMgr.mScene.sprites.isEmpty()) return true
        val allVideo = SceneEntitySetMgr.mScene.sprites.filter { it is VideoSprite }
        return if (allVideo.count() > 0) {
            if (iCreativeView.isInReplace()) {
                allVideo.firstOrNull() != null && allVideo.firstOrNull()!!.localData.isSelect
            } else {
                false
            }
        } else {
            true
        }
    }

    /**
     * Cancelled or empty results are dropped. Request codes 189 and 190 come from the
     * PictureSelector calls, and CHOOSE_REQUEST_CLOUD_FILE comes from the cloud file activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK || data == null) return
        when (requestCode) {
            189 -> {
                // uploadHandleData passes each picked path to the first callback. A non-null
                // disposable is kept by the presenter.
                val handleUploadData = uploadHandleData(data, {
                    addImageOrGifSprite(it)
                }, { })
                if (handleUploadData != null) {
                    mPresenter.addDisposable(handleUploadData)
                }
            }
            190 -> {
                val handleUploadData = uploadHandleData(data, {
                    showLoadingDialog("处理视频中", false)
                    toastS("处理视频中，请耐心等待")
                    // Cache path that serves as the FFmpeg output file for this source path.
                    val localFilePath = CacheMgr.getFileLocalFilePath(it)

                    // The video counts as invalid when either dimension is 0 or when probing
                    // throws.
                    val isInvalidVideo = try {
                        val videoSize = videoDimension(localFilePath)
                        videoSize.first == 0 || videoSize.second == 0
                    } catch (e: Exception) {
                        e.printStackTrace()
                        true
                    }

                    // Add the video as is, without transcoding
                    if (!isInvalidVideo && File(it).length() != File(localFilePath).length()) {
                        hideLoadingDialog()
                        addVideoSprite(it)
                        return@uploadHandleData
                    }

                    // Target size is the native size when a decoder exists, otherwise a
                    // screen-fitted size.
                    val size = getSupportSize(it)
                    // The FFmpeg command overwrites the output (-y), encodes with H.264 at 2000k
                    // and 24 fps on 4 threads, and scales to the chosen size, writing to
                    // localFilePath.
                    val cmds = arrayOf<String>("-y", "-i", it, "-vcodec", "libx264", "-b:v", "2000k", "-r", "24", "-threads", "4", "-s", "${size.width}x${size.height}", "${localFilePath}")
                    FFmpegKit.execCommand(cmds, object : FFmpegKit.OnCommandExecListener {
                        override fun onStart() {
                        }

                        override fun onProgress(progress: Int) {
                        }

                        override fun onSuccess() {
                            // The FFmpeg callbacks may run off the UI thread, so subscribing on
                            // the main thread moves the dialog and sprite work there. The source
                            // path is the one added.
                            Observable.just(it).subscribeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        hideLoadingDialog()
                                        addVideoSprite(it)
                                    })
                        }

                        override fun onFailure() {
                            Observable.just(it).subscribeOn(AndroidSchedulers.mainThread())
                                    .subscribe({
                                        hideLoadingDialog()
                                        ToastUtils.show("Add video failed")
                                    })
                        }
                    })
                })
                if (handleUploadData != null) {
                    mPresenter.addDisposable(handleUploadData)
                }
            }

            CHOOSE_REQUEST_CLOUD_FILE -> {
                // The material's class decides the branch. Any other type is ignored.
                val material = data.getSerializableExtra(EXTRA_MATERIAL)
                if (material is PictureMaterial) {
                    showLoadingDialog()
                    // The remote file is fetched first, and the sprite is then added with the
                    // material's own id instead of a random one.
                    mPresenter.addDisposable(fetchMaterialFile(material.url).schedule().subscribe(Action {
                        hideLoadingDialog()
                        addImageOrGifSprite(material.url, material.id)
                    }, Consumer {
                        hideLoadingDialog()
                        toastS("加载图片失败")
                    }))
                } else if (material is VideoMaterial) {
                    // For video, the one-video limit is checked before any download starts.
                    if (!canAddVideo()) {
                        toastS(R.string.hint_scene_limit_one_video)
                        return
                    }
                    showLoadingDialog()
                    mPresenter.addDisposable(fetchMaterialFile(material.url).schedule().subscribe(Action {
                        hideLoadingDialog()
                        addVideoSprite(material.url, material.id)
                    }, Consumer {
                        hideLoadingDialog()
                        toastS("加载视频失败")
                    }))
                }
            }
        }
    }

    /**
     * The type is GIF when the lower-cased URL ends in "gif", otherwise image. Local picks get a
     * fresh random UUID as resId.
     */
    private fun addImageOrGifSprite(url: String, resId: String = UUID.randomUUID().toString()) {
        val fileType = if (url.toLowerCase().endsWith("gif")) ElementFileType.GIF else ElementFileType.IMAGE_IMAGE
        val addSprite = SpriteFactory.createSprite(url).createSprite(url, fileType.type, resId, fileType.materialType, true)
        if (iCreativeView != null) {
            // In replace mode the new sprite swaps out the current selection. Otherwise it is
            // appended to the scene.
            if (iCreativeView.isInReplace()) {
                iCreativeView.changeMaterial(addSprite)
            } else {
                iCreativeView.addMaterial(addSprite)
            }
        }
    }

    /**
     * Mirrors addImageOrGifSprite with the fixed VIDEO file type. Callers must check canAddVideo
     * first to keep the one-video rule.
     */
    private fun addVideoSprite(url: String, resId: String = UUID.randomUUID().toString()) {
        val addSprite = SpriteFactory.createSprite(url).createSprite(url, ElementFileType.VIDEO.type, resId, ElementFileType.VIDEO.materialType, true)
        if (iCreativeView != null) {
            if (iCreativeView.isInReplace()) {
                iCreativeView.changeMaterial(addSprite)
            } else {
                iCreativeView.addMaterial(addSprite)
            }
        }
    }

    /**
     * Called with the root view after the base onViewCreated has run, so it must be set before the
     * view is created.
     */
    var viewCreatedListener: ((View) -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewCreatedListener?.invoke(view)
    }

    fun setOnViewCreatedListener(listener: ((View) -> Unit)?) {
        viewCreatedListener = listener
    }

    /**
     * Grid item model. The defaults are empty text and -1 for no icon.
     */
    class Data(val text: String = "", val resId: Int = -1)

    private fun setRefreshState(layout: View?, flag: Boolean) {
        layout?.findViewById<SmartRefreshLayout>(R.id.smart_refresh_layout)?.setEnableRefresh(flag)
    }

    /**
     * Rebinds the grid each time the fragment becomes visible.
     */
    override fun onVisibleToUserChanged(visible: Boolean) {
        if (visible) {
            notifyDataChange()
        }
    }

    /**
     * Returns the video's own size if the device has a matching decoder. Otherwise it scales the
     * video to fit the screen, and returns screen size when there is no video track.
     */
    fun getSupportSize(path: String): Size {
        // Extractor to extract the information from the video
        val extractor = MediaExtractor()
        extractor.setDataSource(path)
        // MediaExtractor.getTrackCount gives the number of tracks that are present in the video
        var noOfTracks = extractor.trackCount
        // Each track will have different information like Audio,Video,subtitles etc...
        // Now we only need the video track
        var videoTrackId = -1
        // Only the first track whose MIME type starts with "video/" is used.
        for (i in 0 until noOfTracks) {
            val mediaFormat = extractor.getTrackFormat(i)
            val mimeType = mediaFormat.getString(MediaFormat.KEY_MIME)
            // MediaFormat.getString(MediaFormat.KEY_MIME) gives the type of the track i.e. it can be Audio,Video or subtitle
            if (mimeType.startsWith("video/")) {
                videoTrackId = i
                // Now after getting the videoTrackId we only extract the video track from the video
                extractor.selectTrack(videoTrackId)
                break
            }
        }
        if (videoTrackId == -1) {
            return Size(ViewUtils.screenWidth, ViewUtils.screenHeight)
        }
        // Getting the width and height of the video
        val videoFormat = extractor.getTrackFormat(videoTrackId)
        // The frame-rate key is cleared so the decoder lookup matches on the remaining format keys
        // only.
        videoFormat.setString("frame-rate", null)
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        val decoderName = codecList.findDecoderForFormat(videoFormat)
        val height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)
        val width = videoFormat.getInteger(MediaFormat.KEY_WIDTH)
        return if (decoderName != null) {
            Size(width, height)
        } else if (width > height) {
            if (ViewUtils.screenWidth * width > ViewUtils.screenHeight * height) {
                // Example on a 1080x1920 screen: a 3840x1600 video gives 1080*3840 > 1920*1600, so
                // the height becomes 1920*1600/3840 = 800 and the result is 1920x800.
                val imageW = ViewUtils.screenHeight * height / width
                Size(ViewUtils.screenHeight, imageW)
            } else {
                val imageH = width * ViewUtils.screenWidth / height
                Size(imageH, ViewUtils.screenWidth)
            }
        } else {
            // Portrait or square videos fit against screenWidth x screenHeight. For example, a
            // 1080x2400 video fails the test because 2073600 < 2592000, so the width becomes
            // 1080*1920/2400 = 864 and the result is 864x1920.
            if (ViewUtils.screenHeight * width > ViewUtils.screenWidth * height) {
                val imageH = ViewUtils.screenWidth * height / width
                Size(ViewUtils.screenWidth, imageH)
            } else {
                val imageW = width * ViewUtils.screenHeight / height
                Size(imageW, ViewUtils.screenHeight)
            }
        }
    }
}
