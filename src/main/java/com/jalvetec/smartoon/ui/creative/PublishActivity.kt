/*
 * Runs the screen where a finished animation project gets a title, a cover and export options, and
 * is then published or saved as a draft. The user picks one of three rendered frames or a gallery
 * image as the cover, and sets the watermark, public-sharing and save-to-gallery choices.
 * Publishing serializes the shared SceneEntitySetMgr.mTemplateModel to JSON and hands it to
 * RenderingService, then follows RenderUpdateEvent messages from RxBus. When rendering succeeds, a
 * fixed chain runs: the cover file is written, the video is optionally copied to the gallery, then
 * the video is uploaded, then the cover, then the publish request is sent, then the share screen
 * opens. mProgressList and mPosition tie the thumbnail list to cover generation, mExportData
 * carries results between the upload steps, and one progress dialog spans both phases: rendering
 * fills 0 to 50 and uploading fills 50 to 100.
 */
package com.jalvetec.smartoon.ui.creative

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.GsonBuilder
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.isExistFile
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.time.DateTools
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.common.adapter.ItemHolder
import com.jalvetec.laihuabase.common.adapter.SimpleAdapter
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.constants.ValueOf.TemplateOptimized
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.calculateOutwardAndStayDuration
import com.jalvetec.laihuabase.creative.renderer.GlobalRenderer
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.getUserKey
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.render.RenderingService
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.rxbus2.event.RenderUpdateEvent
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.laihuabase.widget.dialog.FullScreenLoadingDialog
import com.jalvetec.laihuabase.widget.stacklayout.StackLayoutManager
import com.jalvetec.laihuabase.widget.stacklayout.StackSnapHelper
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.common.dp2px
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.util.checkExternalStorage
import com.jalvetec.smartoon.ui.creative.util.getGalleryPath
import com.jalvetec.smartoon.ui.creative.util.saveVideoToGallery
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.vip.VIPCenterActivity
import com.jalvetec.smartoon.ui.vip.VIPMgr
import com.jalvetec.smartoon.utils.uploadFileMain
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.dialog_post_works.*
import kotlinx.android.synthetic.main.layout_custom_post_item.view.*

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * 发布作品
 */
class PublishActivity : BaseActivity<BasePresenter>(), View.OnClickListener {

    /**
     * Request codes for the VIP center and login screens; onActivityResult tells their results
     * apart by these, while the cover picker uses the literal 189.
     */
    private val REQUEST_CODE_VIP = 100
    private val REQUEST_CODE_LOGIN = 200
    /**
     * Cover choices shown in the thumbnail list. The three type-0 items hold a Float fraction of
     * the animation duration (start, middle, end), and the single type-1 item holds the custom
     * cover image path, empty until the user picks one. Code elsewhere relies on this layout: the
     * custom cover must stay last, and index 1 must stay the middle frame.
     */
    private val mProgressList = arrayListOf(Item(0, 0f, true), Item(0, 0.5f, false), Item(0, 1f, false), Item(1, "", false))
    /**
     * Index in mProgressList of the selected cover. Every bind recomputes each item's selector
     * flag from it, and getCoverPath reads it to decide what becomes the uploaded cover.
     */
    var mPosition = 0
    private var mLoadingDialog: FullScreenLoadingDialog? = null
    /**
     * Last progress percentage shown in the loading dialog. Render events only ever raise it, and
     * showProgressDialog resets it to 0 when it shows the dialog fresh.
     */
    private var mProgress = 0
    /**
     * Generated thumbnails keyed by list position and held weakly, so the system can reclaim them
     * under memory pressure; a cleared reference simply causes a re-render on the next bind.
     */
    private val bitmapCaches = SparseArray<WeakReference<Bitmap>>()
    private var blurDisposable: Disposable? = null
    /**
     * Set only after rendering succeeds. The upload steps read it and fill in videoUrl and
     * coverUrl as each upload finishes, so a retry skips whatever is already on the server.
     */
    private var mExportData: ExportData? = null
    /**
     * Server id of the published video, stored by publishVideo and passed on to the share screen.
     */
    private var videoId: String = ""

    override fun getResId(): Int {
        return R.layout.dialog_post_works
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.statusBarTransparent = true
        activityConfig.applyRxBus = true
        activityConfig.keepScreenOn = true
    }

    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }

    /**
     * Builds the non-cancelable dialog that later shows render and upload progress, then wires the
     * top bar, cover list, watermark option and buttons. It finishes by replacing an empty or
     * default-style template title with the standard default.
     */
    override fun init(savedInstanceState: Bundle?) {
        mPresenter = BasePresenter()
        mLoadingDialog = FullScreenLoadingDialog()
        mLoadingDialog!!.isCancelable = false
        initTopBar()
        initThumbnail()
        initWaterMark()
        findViewById<TextView>(R.id.btn_post_work).setOnClickListener(this)
        // Unchecking the public-sharing box only shows an explanatory dialog; the box stays
        // unchecked, and publishVideo later reads its state as shareToSquare.
        findViewById<CheckBox>(R.id.cb_allow_show).setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                getDialogInstance(getS(R.string.publish_allow_show_ok), getS(R.string.publish_allow_show_tips), false).show(supportFragmentManager, "")
            }
        }
        modifyTitle()
    }

    private fun initTopBar() {
        findViewById<View>(R.id.view_topback_bottom_line).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_topback_right).apply {
            text = getS(R.string.title_save_to_draft)
            setOnClickListener(this@PublishActivity)
        }
        findViewById<ImageView>(R.id.iv_topbar_back).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_topbar_title).text = getS(R.string.title_publish)

        //如果模板标题不是默认标题，则显示模板标题。
        if (!SceneEntitySetMgr.mTemplateModel.title.startsWith(ValueOf.TemplateDefault.defaultTitleStart) && SceneEntitySetMgr.mTemplateModel.title != ValueOf.title) {
            edit_post_work_title.setText(SceneEntitySetMgr.mTemplateModel.title)
        }
        //让光标定位到text尾部
        edit_post_work_title.setSelection(edit_post_work_title.length())
        // Stops the scrolling parent from stealing touches, so a long title can scroll inside the
        // field. Returning false lets the EditText still handle the touch itself.
        edit_post_work_title.setOnTouchListener { v, _ ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            false
        }
    }

    private fun initThumbnail() {
        // Non-vertical templates get wider-than-tall cards (240 x 135 dp) in the stack layout;
        // vertical ones keep the layout manager's own card size.
        rv_post_work_thumbnail.setHasFixedSize(true)
        if (SceneEntitySetMgr.mTemplateModel.optimized != TemplateOptimized.vertical) {
            (rv_post_work_thumbnail.layoutManager as StackLayoutManager).setCardSize(dp2px(240f), dp2px(135f))
        }
        // The snap helper settles the stack on one card after a fling, and the scroll listener
        // below reads that active card.
        val stackSnapHelper = StackSnapHelper()
        stackSnapHelper.attachToRecyclerView(rv_post_work_thumbnail)
        // Holder for the rendered-frame covers (view type 0). It shows the cached bitmap if the
        // weak reference still holds one, and otherwise renders the frame off the main thread
        // through loadBitmap.
        val itemHolder = ItemHolder<Item>(R.layout.layout_custom_post_item, 0)
            .bindData { item, position ->
                if (SceneEntitySetMgr.mTemplateModel.optimized != TemplateOptimized.vertical) {
                    // For non-vertical templates the poster fills the card width and takes its
                    // height from the ratio constraint, because height is set to 0
                    // (match-constraint).
                    val imageView = itemView.findViewById<ImageView>(R.id.iv_custom_poster)
                    val layoutParams = imageView.layoutParams
                    if (layoutParams is ConstraintLayout.LayoutParams) {
                        layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                        layoutParams.height = 0
                        layoutParams.dimensionRatio = "W,9:16"
                    }
                }

                // The selection flag is derived from mPosition at every bind rather than trusted
                // from the item, so only one card shows the check mark.
                item.selector = position == mPosition
                itemView.iv_check.setVisible(item.selector)
                if (item.selector) {
                    itemView.iv_check_border.setBackgroundResource(R.drawable.bg_publish_check_border)
                } else {
                    itemView.iv_check_border.setBackgroundResource(R.drawable.bg_publish_uncheck_border)
                }
                // group_choose is hidden on frame covers and shown only on the custom-cover card.
                itemView.group_choose.setVisible(false)

                val imageView = itemView.iv_custom_poster
                imageView.round(6F)

                val bmpRef = bitmapCaches[position]
                var tempBmp = bmpRef?.get()
                if (tempBmp != null) {
                    itemView.iv_custom_poster.setImageBitmap(tempBmp)
                } else {
                    val iv = itemView.iv_custom_poster
                    loadBitmap(position, iv)
                }
            }
            .bindDataPayloads { item, position, _ ->
                item.selector = position == mPosition
                itemView.iv_check.setVisible(item.selector)
                if (item.selector) {
                    itemView.iv_check_border.setBackgroundResource(R.drawable.bg_publish_check_border)
                } else {
                    itemView.iv_check_border.setBackgroundResource(R.drawable.bg_publish_uncheck_border)
                }
            }.bindEvent { _, _ ->
                itemView.setOnClickListener {
                    // Selecting a card updates mPosition and then rebinds all four items with a
                    // payload, so the old card loses its border and the new one gains it.
                    mPosition = adapterPosition
                    rv_post_work_thumbnail.adapter?.notifyItemRangeChanged(0, mProgressList.size, mPosition)
                }
            }
        // Holder for the custom cover (view type 1). It loads the chosen image through Glide when
        // a path exists; with an empty path the view keeps whatever image it already has.
        val itemHolder1 = ItemHolder<Item>(R.layout.layout_custom_post_item, 1)
            .bindData { item, position ->
                if (SceneEntitySetMgr.mTemplateModel.optimized != TemplateOptimized.vertical) {
                    val imageView = itemView.findViewById<ImageView>(R.id.iv_custom_poster)
                    val layoutParams = imageView.layoutParams
                    if (layoutParams is ConstraintLayout.LayoutParams) {
                        layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                        layoutParams.height = 0
                        layoutParams.dimensionRatio = "W,9:16"
                    }
                }
                item.selector = position == mPosition
                itemView.iv_check.setVisible(item.selector)
                if (item.selector) {
                    itemView.iv_check_border.setBackgroundResource(R.drawable.bg_publish_check_border)
                } else {
                    itemView.iv_check_border.setBackgroundResource(R.drawable.bg_publish_uncheck_border)
                }
                itemView.group_choose.setVisible(true)

                val imageView = itemView.iv_custom_poster
                imageView.round(6F)
                val path = item.data as String
                if (path.isNotEmpty()) {
                    Glide.with(this@PublishActivity).load(path).apply(RequestOptions().centerCrop()).into(itemView.iv_custom_poster)
                }
            }
            .bindDataPayloads { item, position, _ ->
                item.selector = position == mPosition
                itemView.iv_check.setVisible(item.selector)
                if (item.selector) {
                    itemView.iv_check_border.setBackgroundResource(R.drawable.bg_publish_check_border)
                } else {
                    itemView.iv_check_border.setBackgroundResource(R.drawable.bg_publish_uncheck_border)
                }
            }.bindEvent { _, _ ->
                itemView.setOnClickListener {
                    mPosition = adapterPosition
                    rv_post_work_thumbnail.adapter?.notifyItemRangeChanged(0, mProgressList.size, mPosition)
                    //选择自定义封面图片
                    PictureSelector.create(this@PublishActivity).openGallery(PictureMimeType.ofImage()).maxSelectNum(1).compress(true).forResult(189)
                }
            }
        // The view type comes straight from Item.type, so the three frame items use itemHolder and
        // the custom item uses itemHolder1.
        rv_post_work_thumbnail.adapter = SimpleAdapter(mProgressList, arrayOf(itemHolder, itemHolder1)) { item, _ -> item.type }
        rv_post_work_thumbnail.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // For vertical templates, the "more covers" tip appears when scrolling stops on
                // the custom card and no custom image has been chosen yet. Any scroll state other
                // than idle hides it again.
                if (SceneEntitySetMgr.mTemplateModel.optimized == TemplateOptimized.vertical) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        val manager = rv_post_work_thumbnail.layoutManager as StackLayoutManager
                        if (manager.getActiveCardPosition() == this@PublishActivity.mProgressList.size - 1) {
                            //当前选中的是自定义封面
                            val item = this@PublishActivity.mProgressList.last()
                            if ((item.data as String).isEmpty()) {
                                //如果自定义封面的图片地址为空
                                tv_more_cover_tips.setVisible(true)
                            }
                        }
                    } else {
                        tv_more_cover_tips.setVisible(false)
                    }
                }
            }
        })
    }

    /**
     * Sets up the "remove watermark" checkbox from the user's VIP status; it is also called again
     * after a VIP purchase or a watermark-count change. For VIP users the box works normally. For
     * others, a listener unchecks it as soon as it is checked, and the extra button leads to the
     * VIP center, or to login first when signed out.
     */
    private fun initWaterMark() {
        cb_allow_watermark.isChecked = false
        if (VIPMgr.instance.isVIP(AccountUtils.userId)) {
            cb_allow_watermark.text = getS(R.string.publish_vip_water_mark)
            cb_allow_watermark.setOnCheckedChangeListener(null)
            tv_get_it.setVisible(false)
        } else {
            cb_allow_watermark.text = ViewUtils.getString(R.string.publish_novip_water_mark)
            cb_allow_watermark.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    cb_allow_watermark.isChecked = false
                }
            }
            tv_get_it.setVisible(true)
            // A signed-out user goes to login first. When login returns RESULT_OK,
            // onActivityResult continues on to the VIP center.
            tv_get_it.click {
                if (AccountUtils.hasLogined()) {
                    startActivityForResult(VIPCenterActivity::class.java, REQUEST_CODE_VIP)
                } else {
                    startActivityForResult(LoginActivity::class.java, REQUEST_CODE_LOGIN, "pageName" to "PublishActivity")
                }
            }
        }
    }

    /**
     * 在后台生成封面图片并显示
     * @param position 封面在列表中的位置
     * @param image 显示封面的控件
     */
    private fun loadBitmap(position: Int, image: ImageView) {
        // Rendering can block for up to five seconds per frame, so createBitmap runs on the IO
        // scheduler and only the finished bitmap is set on the main thread.
        Single.create<Bitmap> {
            it.onSuccess(createBitmap(position))
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe{bitmap ->
                image.post {
                    image.setImageBitmap(bitmap)
                }
            }
    }

    /**
     * 根据position创建bitmap数据
     * @param position Int
     * @return Bitmap
     */
    private fun createBitmap(position: Int):Bitmap {
        // For a frame item, the template is drawn at round(duration × fraction) onto a transparent
        // bitmap of the template resolution; with a 12000 duration, the middle item (0.5) renders
        // time 6000. Preloading waits at most 5000 ms. If any step throws, the stack trace is
        // printed and the bitmap is still returned and cached with whatever was drawn.
        val item = mProgressList[position]
        val bitmap = if (item.type == 0) {
            ImageUtils.createTransparentBitmap(SceneEntitySetMgr.mTemplateModel.resolution.width.toInt(), SceneEntitySetMgr.mTemplateModel.resolution.height.toInt()).apply {
                val canvas = android.graphics.Canvas(this)
                val renderer = GlobalRenderer(SceneEntitySetMgr.mTemplateModel)
                val renderTime = Math.round(renderer.duration * (item.data as Float))
                try {
                    renderer.preLoad(renderTime).blockingGet(5000, TimeUnit.MILLISECONDS)
                    renderer.render(renderTime, canvas)
                    renderer.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                bitmapCaches.put(position, WeakReference(this))
            }
        } else {
            // An empty custom path yields a plain white placeholder, which is not cached; a real
            // path is decoded from file and cached under its position.
            val data = item.data as String
            if (data.isEmpty()) {
                ImageUtils.createTransparentBitmap(SceneEntitySetMgr.mTemplateModel.resolution.width.toInt(), SceneEntitySetMgr.mTemplateModel.resolution.height.toInt()).apply {
                    eraseColor(Color.WHITE)
                }
            } else {
                BitmapFactory.decodeFile(item.data as String).apply {
                    bitmapCaches.put(position, WeakReference(this))
                }
            }
        }
        return bitmap
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode == Activity.RESULT_OK -> {
                when (requestCode) {
                    // Stores the compressed path of the first picked image in the custom item,
                    // selects that item, and rebinds the whole list so Glide shows the new
                    // picture.
                    189 -> { //选择自定义封面返回
                        val list = PictureSelector.obtainMultipleResult(data)
                        val media = list[0]
                        mProgressList.last().data = media.compressPath
                        mPosition = mProgressList.lastIndex

                        rv_post_work_thumbnail.adapter?.notifyDataSetChanged()
                    }
                    // After a VIP purchase the watermark option is rebuilt, which unlocks the
                    // checkbox if the user is now a VIP.
                    REQUEST_CODE_VIP -> {
                        initWaterMark()
                    }
                    REQUEST_CODE_LOGIN -> {
                        // The post defers the login check until the activity has resumed from the
                        // login screen; only a signed-in user is sent on to the VIP center.
                        btn_post_work.post {
                            if(AccountUtils.hasLogined()) {
                                startActivityForResult(VIPCenterActivity::class.java, REQUEST_CODE_VIP)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Save to draft: an emoji-free title replaces the template title when it is non-empty,
            // and an empty or default-style title falls back to the default before the project is
            // stored.
            R.id.tv_topback_right -> {
                val title = edit_post_work_title.text.toString()
                if (checkTitle(title)) {
                    if (title.isNotEmpty()) {
                        SceneEntitySetMgr.mTemplateModel.title = title
                    }
                    //设置默认标题。
                    modifyTitle()
                    saveToDraft()
                }
            }
            R.id.btn_post_work -> { //立即分享
                postWork()
            }
            R.id.iv_topbar_back -> goBack()
        }
    }

    /**
     * A title that is empty or starts with the default-title prefix is replaced by ValueOf.title;
     * any other title is left unchanged.
     */
    private fun modifyTitle() {
        if (SceneEntitySetMgr.mTemplateModel.title.isEmpty() || SceneEntitySetMgr.mTemplateModel.title.startsWith(ValueOf.TemplateDefault.defaultTitleStart)) { //设置默认标题。
            SceneEntitySetMgr.mTemplateModel.title = ValueOf.title
        }
    }

    /**
     * The only rule on titles is no emoji; a rejected title shows a toast and stops both saving
     * and publishing.
     */
    private fun checkTitle(title: String): Boolean {
        if (FormatValidationTools.containsEmoji(title)) {
            ToastUtils.show(R.string.not_allow_contains_Emoji)
            return false
        }
        return true
    }

    /**
     * Starts an export. After the title is validated, a loading dialog covers a hop to the IO
     * scheduler and back to the main thread. The loading dialog is then hidden, outward and stay
     * durations are computed on the template, and the serialized template is sent to
     * RenderingService. The progress dialog then stays up until onRenderProgressUpdate reports the
     * outcome.
     */
    private fun postWork() {
        val title = edit_post_work_title.text.toString()
        if (checkTitle(title)) {
            if (title.isNotEmpty()) {
                SceneEntitySetMgr.mTemplateModel.title = title
            }
            modifyTitle()
            showLoadingDialog()
            blurDisposable?.dispose()

            eventU("export_click_export_video")
            Observable.just(JalveTecApplication.getInstance())
                .subscribeOn(Schedulers.io())
                .doOnNext {  }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    hideLoadingDialog()
                    calculateOutwardAndStayDuration(SceneEntitySetMgr.mTemplateModel)
                    // serializeSpecialFloatingPointValues lets Gson write NaN and Infinity floats
                    // instead of throwing an exception on them.
                    val json = (GsonBuilder().serializeSpecialFloatingPointValues().create()).toJson(SceneEntitySetMgr.mTemplateModel)
                    val exportIntent = Intent(this@PublishActivity, RenderingService::class.java)
                    exportIntent.putExtra("TCreativeModel", json)
                    exportIntent.putExtra("title", SceneEntitySetMgr.mTemplateModel.title)
                    // needUpload is false because this activity runs the upload chain itself once
                    // rendering finishes. The removeWaterMark flag mirrors the checkbox, which
                    // only a VIP user can leave checked.
                    exportIntent.putExtra("needUpload", false)
                    exportIntent.putExtra("removeWaterMark", cb_allow_watermark.isChecked)
                    val name = AccountMgr.getUserInfo().nickname
                    if (name != null) {
                        exportIntent.putExtra("username", name)
                    }
                    startService(exportIntent)
                    showProgressDialog()
                }
        }
    }

    /**
     * Recreates the dialog when the success or failure handlers have cleared it, and shows it only
     * when it isn't already added or visible. Repeated calls are therefore harmless, and mProgress
     * restarts at 0 only when the dialog is actually shown.
     */
    private fun showProgressDialog() {
        try {
            if (mLoadingDialog == null) {
                mLoadingDialog = FullScreenLoadingDialog()
                mLoadingDialog!!.setText(getS(R.string.rendering_video))
                mLoadingDialog!!.isCancelable = false
            }
            if (mLoadingDialog != null && !mLoadingDialog!!.isVisible && !mLoadingDialog!!.isAdded) {
                mProgress = 0
                mLoadingDialog!!.show(supportFragmentManager, TAG)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Writes the chosen cover to the project's cover path on the calling thread. A frame choice
     * re-renders that frame at full resolution, waiting on preloading with no timeout. A custom
     * choice without an image falls back to the middle frame (mProgressList[1]), and a real custom
     * image is decoded from file. The file is written only if the bitmap passes validation, and
     * the path is returned either way.
     */
    private fun getCoverPath(projectId: String): String {
        val destPath = StorageConstants.getWorkVideoCoverPath(projectId)
        val bitmap: Bitmap
        if (mPosition == mProgressList.lastIndex) { //自定义封面
            if ((mProgressList[mPosition].data as String).isEmpty()) { //没有自定义封面，就使用中间帧图片当做封面。
                bitmap = ImageUtils.createTransparentBitmap(SceneEntitySetMgr.mTemplateModel.resolution.width.toInt(), SceneEntitySetMgr.mTemplateModel.resolution.height.toInt()).apply {
                    val canvas = android.graphics.Canvas(this)
                    val renderer = GlobalRenderer(SceneEntitySetMgr.mTemplateModel)
                    val renderTime = Math.round(renderer.duration * (mProgressList[1].data as Float))
                    renderer.preLoad(renderTime, true).blockingGet()
                    renderer.render(renderTime, canvas)
                    renderer.release()
                }
            } else {
                bitmap = BitmapFactory.decodeFile(mProgressList[mPosition].data as String)
            }
        } else {
            bitmap = ImageUtils.createTransparentBitmap(SceneEntitySetMgr.mTemplateModel.resolution.width.toInt(), SceneEntitySetMgr.mTemplateModel.resolution.height.toInt()).apply {
                val canvas = android.graphics.Canvas(this)
                val renderer = GlobalRenderer(SceneEntitySetMgr.mTemplateModel)
                val renderTime = Math.round(renderer.duration * (mProgressList[mPosition].data as Float))
                renderer.preLoad(renderTime, true).blockingGet()
                renderer.render(renderTime, canvas)
                renderer.release()
            }
        }
        if (ImageUtils.isValidateBitmap(bitmap)) {
            FileTools.saveToFile(bitmap, destPath)
        }
        return destPath
    }

    private fun goBack() {
        onBackPressed()
    }

    /**
     * Back navigation is ignored while the progress dialog is visible, so a render or upload can't
     * be abandoned midway. Otherwise every open dialog fragment is dismissed, allowing state loss,
     * before the activity finishes.
     */
    override fun onBackPressed() {
        if (mLoadingDialog == null || !mLoadingDialog!!.isVisible) {
            for (dialogFragment: Fragment in this.supportFragmentManager.fragments) {
                if (dialogFragment is DialogFragment) {
                    dialogFragment.dismissAllowingStateLoss()
                }
            }
            finish()
        }
    }

    /**
     * Builds a draft project from the current template and stores it off the main thread. A true
     * result reports success, and a false result or an error both report failure. The subscription
     * is handed to the presenter, which holds its disposable.
     */
    private fun saveToDraft() {
        showLoadingDialog(getS(R.string.saving_to_draft))
        val subscriber = Observable.just(true)
            .map {
                ProjectMgr.insertOrUpdate(generate(SceneEntitySetMgr.mTemplateModel, ProjectStateEnum.DRAFTING)!!)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it == true) {
                    ToastUtils.show(R.string.save_to_draft_success)
                    hideLoadingDialog()
                } else {
                    ToastUtils.show(R.string.draft_save_failure)
                    hideLoadingDialog()
                }
            }, {
                hideLoadingDialog()
                ToastUtils.show(R.string.draft_save_failure)
                Logger.d(it.toString())
                it.printStackTrace()
            })
        mPresenter.addDisposable(subscriber)
    }

    /**
     * Main-thread handler for render events from RenderingService. While rendering, event.progress
     * is halved onto the first half of the bar (80 shows as 40) and never moves the bar backwards.
     * On a successful finish it writes the cover, builds mExportData, optionally saves to the
     * gallery and starts the upload chain; on failure it shows the renderer's failure id and the
     * retry dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRenderProgressUpdate(event: RenderUpdateEvent) {
        if (event.isFinish) { //渲染完成
            val bundle = event.bundle
            if (bundle != null) {
                val success = bundle.getBoolean("renderRes")
                eventU("export_click_export_video_callback")
                if (success) { //渲染成功
                    // A watermark-free export uses up one of the user's removal credits, and this
                    // is charged only once rendering has succeeded.
                    if (cb_allow_watermark.isChecked) reduceWaterMarkCount()
                    Observable.fromCallable {
                        getCoverPath(SceneEntitySetMgr.mTemplateModel.id)
                    }.schedule().subscribe({ coverPath->
                        val id = UUID.randomUUID().toString()
                        val title = bundle.getString("title")!!
                        val duration = bundle.getInt("videoDuration")
                        val templateJson = bundle.getString("TemplateJson")!!
                        val videoPath = bundle.getString("videoFilePath")!!
                        val galleryVideoTitle = ("smartoon_" + DateTools.formatTime(System.currentTimeMillis(), DateTools.FORMAT_YYMMDDHHMM)) //作品保存到相册的名字
                        mExportData = ExportData(id, title, duration, templateJson, coverPath, null, videoPath, null, galleryVideoTitle)
                        //如果允许保存到本地，则将视频保存到本地
                        if (cb_save_gallery.isChecked) {
                            saveToGallery(id, galleryVideoTitle)
                            ToastUtils.show(R.string.publish_save_to_gallery)
                        }
                        uploadVideo()
                    }, {
                        it.printStackTrace()
                        showExportFailure()
                    })
                } else { //渲染失败
                    val failureId = bundle.getInt("failureId")
                    ToastUtils.show(String.format(getS(R.string.publish_export_failed), failureId))
                    showExportFailure()
                }
            }
        } else {
            val maxProgress = (event.progress * 0.5f).toInt()
            if (mProgress <= maxProgress) {//渲染占50%
                mProgress = maxProgress
                mLoadingDialog?.setText(getS(R.string.rendering_video))
                mLoadingDialog?.setProgress(mProgress)
            }
        }
    }

    /**
     * Asks the server to use up one watermark-removal credit, but only when the locally known
     * count is above zero. The returned account is saved and the checkbox is rebuilt from it; a
     * failure is only logged.
     */
    private fun reduceWaterMarkCount() {
        val userId = AccountUtils.userId
        val count = JalveTecApplication.getInstance().getRemoveWaterMarkCount(userId)
        if (count > 0) {
            RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.MineApi::class.java).reduceWaterMarkCount()
                .schedule()
                .callBack({
                    AccountMgr.saveAccountInfo(it)
                    initWaterMark()
                }, {
                    Logger.t(TAG).d("reduce watermark fail => %s", it.localizedMessage)
                })
        }
    }

    /**
     * First upload step. With no export data it does nothing beyond showing the dialog. The video
     * is uploaded only while videoUrl is still null, then the chain moves on to the cover. Upload
     * progress fills the second half of the bar: 60 percent uploaded shows as 50 + 30 = 80.
     */
    private fun uploadVideo() {
        showProgressDialog()
        if (mExportData == null) return
        if (mExportData!!.videoUrl == null) {
            mLoadingDialog?.setText(getS(R.string.rendering_video))
            uploadFileMain(File(mExportData!!.videoPath), {
                mExportData!!.videoUrl = it.data.filename
                uploadThumbnailPath()
            }, {
                showUploadFailure()
            }, { progress, currentTime ->
                val uploadProgress = (progress * 0.5f).toInt() + 50
                mLoadingDialog?.setProgress(uploadProgress)
            })
        } else {
            uploadThumbnailPath()
        }
    }

    /**
     * Second upload step: uploads the cover file unless coverUrl is already set, then publishes. A
     * failure opens the same upload-failure dialog as a failed video upload.
     */
    internal fun uploadThumbnailPath() {
        if (mExportData == null) {
            return
        }
        if (mExportData!!.coverUrl == null) {
            uploadFileMain(File(mExportData!!.coverPath), {
                mExportData!!.coverUrl = it.data.filename
                publishVideo()
            }, {
                showUploadFailure()
            })
        } else {
            publishVideo()
        }
    }

    /**
     * Final step: sends the uploaded URLs, title, template JSON and flags to the server. isTmp is
     * 1 for a project started from a template, and direction is 2 for vertical and 1 otherwise. On
     * success the local video path is stored under a per-user key plus the server id, and the
     * share screen opens. Any exception while building the request goes to the upload-failure
     * dialog.
     */
    internal fun publishVideo() {
        try {
            val shareToSquare = if (cb_allow_show.isChecked) 1 else 0
            val api = RetrofitMgr.getJalvetecRetrofit().create(JalveTecApi.MineApi::class.java)
            val params = HashMap<String, Any>()
            params["projectId"] = mExportData!!.id
            params["times"] = mExportData!!.times
            params["isTmp"] = if (SceneEntitySetMgr.isFromTemplate) 1 else 0
            params["shareToSquare"] = shareToSquare
            params["url"] = mExportData!!.videoUrl!!
            params["thumbnailUrl"] = mExportData!!.coverUrl!!
            params["title"] = mExportData!!.title
            params["data"] = mExportData!!.tempJson
            params["direction"] = if (SceneEntitySetMgr.isVertical()) 2 else 1
            api.publishVideo(params)
                .schedule()
                .callBack({
                    videoId = it.id
                    SPUtils.putString(getUserKey("video_local") + it.id, mExportData?.videoPath ?: "")
                    showUploadSuccess()
                }, {
                    showUploadFailure()
                })
        } catch (e: Exception) {
            e.printStackTrace()
            showUploadFailure()
        }
    }

    /**
     * Drops the progress dialog and clears the field so the next showProgressDialog builds a new
     * one. "Back home" broadcasts GO_HOME, which goHome handles, and "try again" restarts the
     * whole export through postWork.
     */
    private fun showExportFailure() {
        mLoadingDialog?.dismissAllowingStateLoss()
        mLoadingDialog = null
        val dialog = getDialogInstance(getS(R.string.go_back_home), getS(R.string.try_again), getS(R.string.render_video_failure))
        dialog.callback({
            RxBus.getDefault().send(ValueOf.CloseFlag.GO_HOME)
        }, {
            postWork()
        }, {
        })
        dialog.show(supportFragmentManager, TAG)
    }

    /**
     * When storage is available and no gallery copy exists yet, the rendered video is saved there
     * first, so a failed upload doesn't lose it. "Retry" re-enters uploadVideo, which skips any
     * file whose URL was already stored.
     */
    private fun showUploadFailure() {
        val galleryPath = getGalleryPath(mExportData!!.galleryVideoTitle!!, mExportData!!.id)
        if (checkExternalStorage() && !galleryPath.isExistFile()) {
            saveToGallery(mExportData!!.id, mExportData!!.galleryVideoTitle!!)
        }
        ToastUtils.show(R.string.upload_video_failure)
        mLoadingDialog?.dismissAllowingStateLoss()
        mLoadingDialog = null
        val dialog = getDialogInstance(getS(R.string.go_back_home), getS(R.string.retry_upload), getS(R.string.upload_video_failure_save_to_gallery))
        dialog.callback({
            RxBus.getDefault().send(ValueOf.CloseFlag.GO_HOME)
        }, {
            uploadVideo()
        }, {
        })
        dialog.show(supportFragmentManager, TAG)
    }

    /**
     * Clears the progress dialog, tells the rest of the app that the user's video list changed,
     * and opens VideoShareActivity with the server URLs, local paths and ids collected during the
     * chain.
     */
    private fun showUploadSuccess() {
        mLoadingDialog?.dismissAllowingStateLoss()
        mLoadingDialog = null
        Injection.appInject.notifyMineVideoUpdate()
        startActivity(VideoShareActivity::class.java,
            "videoUrl" to mExportData!!.videoUrl,
            "videoPath" to mExportData!!.videoPath,
            "videoTitle" to mExportData!!.title,
            "videoId" to videoId,
            "thumbnailPath" to mExportData!!.coverUrl,
            "galleryVideoTitle" to mExportData!!.galleryVideoTitle,
            "galleryVideoId" to mExportData!!.id
        )
    }

    /**
     * Runs on the GO_HOME broadcast sent from the failure dialogs. It goes through onBackPressed,
     * which finishes only when the progress dialog isn't visible; both failure paths clear that
     * dialog before this can fire.
     */
    @Subscribe(code = ValueOf.CloseFlag.GO_HOME)
    fun goHome() {
        goBack()
    }

    /**
     * Copies the rendered video into the gallery under the given title and id, and scans the new
     * file through scanMedia so it shows up. A missing Pictures directory or an OutOfMemoryError
     * shows the storage tip; any other error shows the generic save error.
     */
    private fun saveToGallery(videoId: String, videoTitle: String) {
        eventU("export_click_save_album")
        saveVideoToGallery(mExportData!!.videoPath, videoTitle, videoId, { scanMedia(it) }, {
            if ((it is IOException && it.message == "Failed to find Pictures directory") || (it is OutOfMemoryError)) {
                ToastUtils.show(ViewUtils.getString(R.string.tip_save_to_album_sdcard))
            } else {
                ToastUtils.show(ViewUtils.getString(R.string.tip_save_to_album_error))
            }
        })
    }

    /**
     * One cover choice. type 0 holds a Float duration fraction and type 1 holds a String image
     * path. selector is overwritten from mPosition on each bind.
     */
    data class Item(val type: Int, var data: Any, var selector: Boolean)

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Export results handed between the upload steps. coverUrl and videoUrl stay null until their
     * uploads succeed, times holds the renderer's reported videoDuration, and galleryVideoTitle
     * names the gallery copy.
     */
    data class ExportData(
        val id: String,
        val title: String,
        val times: Int,
        val tempJson: String,
        var coverPath: String,
        var coverUrl: String?,
        var videoPath: String,
        var videoUrl: String?,
        var galleryVideoTitle: String?
    )
}
