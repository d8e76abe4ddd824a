/*
 * Lets the user customise how a video is shared (cover image, logo watermark, slogan and link
 * button), preview the result, then create a share record on the server and open the share flow.
 * Two CustomShareData copies are kept: edits go into the draft mFakeShareCustomData, applyChange
 * copies it into mRealyShareCustomData when the top-right button is tapped in edit mode, and
 * discardChange reverts the draft on back. Edit versus preview mode is read from the visibility of
 * show_edit_layout, so the layout-switching methods also hold the mode. Picked images are uploaded
 * first and only the returned URLs are stored.
 */
package com.jalvetec.smartoon.ui.share

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.jalvetec.business.data.CustomShareData
import com.jalvetec.business.data.LinkButtonData
import com.jalvetec.business.data.Slogan
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.toastS
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.Font
import com.jalvetec.laihuabase.model.Outward
import com.jalvetec.laihuabase.model.SpriteLocalData
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.utils.isLocalPath
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.widget.JalveTecMediaController
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.common.visible
import com.jalvetec.smartoon.ui.creative.text.changeText
import com.jalvetec.smartoon.utils.ShareVideoData
import com.jalvetec.smartoon.utils.gotoCustomShare
import com.jalvetec.smartoon.utils.shareTitle
import com.jalvetec.smartoon.utils.uploadFileMain
import com.orhanobut.logger.Logger

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable

import kotlinx.android.synthetic.main.activity_custom_share_layout.*

import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit

class CustomShareActivity : BaseActivity<BasePresenter>(), View.OnClickListener,
    JalveTecMediaController.OnFullScreenChangeListener, ICustomShare{
    /**
     * Callback from the text editor opened for the slogan; the colour is stored in the draft as
     * "#RRGGBB" with alpha dropped, e.g. Color.WHITE (0xFFFFFFFF) gives "#FFFFFF".
     */
    override fun setText(text: String, color: Int) {
        tv_edit_slogan.text = text
        tv_edit_slogan.setTextColor(color)
        val colorText = String.format("#%06X", 0xFFFFFF and color)
        mFakeShareCustomData.slogan = Slogan(text, colorText)
    }

    /**
     * Read lazily from the launching intent; a missing or wrongly typed "share_data" extra makes
     * the first access throw from the cast.
     */
    val shareData: ShareVideoData by lazy { intent.getSerializableExtra("share_data") as ShareVideoData }

    /**
     * Holds only the share-creation request so onDestroy can dispose it.
     */
    private var disposable: Disposable? = null

    /**
     * Request codes for the link editor, the background picker and the logo gallery, matched in
     * onActivityResult.
     */
    val REQUEST_CODE_LINK = 1023
    val REQUEST_BACKGROUND_IMAGE = 1024
    val REQUEST_LOGO = 1025
    /**
     * Preference key caching the uploaded default logo URL, so the bundled logo is uploaded once
     * rather than on each launch.
     */
    val DEFAULT_LOGO_KEY = "custom_share_default_logo_key"
    var mDefaultUrl: String = ""
    /**
     * Top-bar button that reads "share" in preview mode and "complete" in edit mode; its click
     * action depends on the current mode.
     */
    lateinit var mRightText: TextView

    /**
     * Committed data: read by onShare, goShare and the preview; changed only through applyChange
     * and setLogoUrlToData.
     */
    var mRealyShareCustomData = CustomShareData(null, null, null, null)
    /**
     * Draft data written by the editors and result handlers; copied into the committed data on
     * apply and reset from it on discard.
     */
    var mFakeShareCustomData = CustomShareData(null, null, null, null)

    val mGson = Gson()
    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.isStatusBarTransparent = true
    }

    override fun getResId(): Int {
        return R.layout.activity_custom_share_layout
    }

    override fun init(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_topbar_title).text = getString(R.string.individuation_text)
        mRightText = findViewById(R.id.tv_topback_right)
        mRightText.textSize = 15f
        mRightText.setTextColor(Color.parseColor("#323232"))
        mRightText.text = getString(R.string.share)
        mRightText.visible = true
        iv_topbar_back.setOnClickListener {
            onBackPressed()
        }
        // In preview mode this shares; in edit mode it commits the draft first so
        // showPreviewLayout renders the new values.
        mRightText.setOnClickListener {
            if(!isInEditLayout()){
                onShare()
            }else{
                applyChange()
                showPreviewLayout()
            }
        }
        tv_edit_link.round(5f, Color.parseColor("#c5322f"))
        tv_edit_slogan.round(5f, Color.parseColor("#c5322f"))
        iv_logo_mask_view.round(5f, Color.parseColor("#808080"))
        iv_logo_bg.round(2f)

        iv_logo_mask_view.setOnClickListener(this)
        tv_edit_slogan.setOnClickListener(this)
        tv_edit_link.setOnClickListener(this)
        btn_link.setOnClickListener(this)
        show_edit_layout.setOnClickListener(this)
        view_edit_layout.setOnClickListener(this)
        toolbarLayout.setBackgroundColor(Color.WHITE)
        videoLayout.setOnFullScreenChangeSize(this)
        btnResetBg.setOnClickListener(this)
        videoLayout.setCoverUrl(shareData.cover)
        // Cover placeholder height depends on orientation: 226dp for vertical videos and 340dp for
        // horizontal ones.
        when (shareData.direction) {
            ValueOf.TemplateOptimized.Orientation.Vertical.value -> iv_share_cover.layoutParams.height =
                    dip2px(226f)
            ValueOf.TemplateOptimized.Orientation.Horizontal.value -> iv_share_cover.layoutParams.height =
                    dip2px(340f)
        }
        // Sets up the non-full-screen layout before the video URI is set, so the player starts
        // with its final constraints.
        toggleDirection(false)
        openVideo()
        // After the timer fires, the scroll view is moved to the bottom on the main thread and a
        // hint toast is shown.
        Observable.timer(500, TimeUnit.MICROSECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                scollerView.fullScroll(ScrollView.FOCUS_DOWN)
                toastS(R.string.share_custom_share_scroll)
            }
        // The logo views are hidden until edit or preview mode shows them, and both data copies
        // start with the default slogan.
        initLogo()
        hideLogoLayout()
        initCustomData()
    }

    /**
     * Fills mDefaultUrl from the preference cache; when it is blank the bundled white logo is
     * uploaded, and on upload failure a fixed remote URL is used. Either result is written to both
     * data copies and cached. The upload is asynchronous, so mDefaultUrl stays blank until a
     * callback runs.
     */
    fun initLogo() {
        mDefaultUrl = SPUtils.getString(DEFAULT_LOGO_KEY, "")
        if(mDefaultUrl.isBlank()){
            uploadFile(ValueOf.RESOURCE_PATH.LOGO_WHITE, {
                mDefaultUrl = it
                setLogoUrlToData()
                SPUtils.putString(DEFAULT_LOGO_KEY, mDefaultUrl)
            }, {
                mDefaultUrl = "http://resource.toonapp.example/2018-11-5/3ce07270-e0a8-11e8-90db-6d1cfd9a510a.png"
                setLogoUrlToData()
                SPUtils.putString(DEFAULT_LOGO_KEY, mDefaultUrl)
            })
        }else{
            setLogoUrlToData()
            Logger.t(TAG).d("已经上传过了，不需要重新传递%s", mDefaultUrl)
        }
    }

    /**
     * Writes the same default logo URL into both copies, so a new default does not count as a
     * pending draft change.
     */
    fun setLogoUrlToData(){
        mRealyShareCustomData.logoUrl = mDefaultUrl
        mFakeShareCustomData.logoUrl = mDefaultUrl
    }

    /**
     * Both copies start with the same default slogan in white, so the committed data always has a
     * slogan unless it is later replaced.
     */
    fun initCustomData(){
        mRealyShareCustomData.slogan = Slogan(getString(R.string.edit_slogan), "#FFFFFF")
        mFakeShareCustomData.slogan = Slogan(getString(R.string.edit_slogan), "#FFFFFF")
    }

    /**
     * @param isFullScreen 是否为全屏操作
     */
    private fun toggleDirection(isFullScreen: Boolean) {
        // Vertical videos shift the edit entry 10dp from the left; horizontal ones push the logo
        // 57dp down. Each case also shows its example cover and then the normal or full-screen
        // layout.
        when (shareData.direction) {
            ValueOf.TemplateOptimized.Orientation.Vertical.value -> {
                val lp = show_edit_layout.layoutParams as ConstraintLayout.LayoutParams
                lp.leftMargin = ViewUtils.dip2px(10f)
                iv_share_cover.setImageResource(R.drawable.example_custom_s_vertial)
                if (isFullScreen) {
                    showVerticalFullScreenLayout()
                } else {
                    showVerticallLayout()
                }
            }
            ValueOf.TemplateOptimized.Orientation.Horizontal.value -> {
                val lp = iv_logo_bg.layoutParams as ConstraintLayout.LayoutParams
                lp.topMargin = ViewUtils.dip2px(57f)
                iv_share_cover.setImageResource(R.drawable.example_custom_s_horizontal)
                if (isFullScreen) {
                    showHorizontalFullScreenLayout()
                } else {
                    showHorizontalLayout()
                }
            }
        }
    }

    /**
     * Enters edit mode. The cover shows the committed cover, or an orientation-specific
     * placeholder when none is set. Hiding show_edit_layout here is what makes isInEditLayout
     * return true.
     */
    fun showEditLayout() {
        hidePreviewLayout()
        if (!mRealyShareCustomData.coverUrl.isNullOrBlank()) {
            setCoverImg(mRealyShareCustomData.coverUrl!!)
        }else{
            when (shareData.direction) {
                ValueOf.TemplateOptimized.Orientation.Vertical.value -> iv_share_cover.setImageResource(
                    R.drawable.default_custom_s_vertial
                )
                ValueOf.TemplateOptimized.Orientation.Horizontal.value -> iv_share_cover.setImageResource(
                    R.drawable.default_custom_s_horizontal
                )
            }
        }

        setVisible(View.INVISIBLE, btn_link, show_edit_layout, view_edit_layout)
        setVisible(View.VISIBLE, tv_edit_link, tv_edit_slogan, btnResetBg)

        mRightText.setText(R.string.complete)

        // A committed link shows the styled button; without one, the "add link" placeholder is
        // shown instead.
        if(mRealyShareCustomData.link != null){
            setVisible(View.VISIBLE, btn_link)
            setVisible(View.INVISIBLE, tv_edit_link)
        }else{
            setVisible(View.INVISIBLE, btn_link)
            setVisible(View.VISIBLE, tv_edit_link)
        }

        showLogoLayout(true)
        // Falls back to the default logo when no logo has been committed.
        if (mRealyShareCustomData.logoUrl.isNullOrEmpty()){
            setLogoImg(mDefaultUrl)
        }else{
            setLogoImg(mRealyShareCustomData.logoUrl!!)
        }
    }

    /**
     * fullShow also reveals the mask and edit hint that accept logo taps; otherwise only the logo
     * image is shown, as in preview.
     */
    fun showLogoLayout(fullShow:Boolean){
        hideLogoLayout()
        if(fullShow){
            setVisible(View.VISIBLE, iv_logo_mask_view, tv_edit_logo, iv_edit_logo, iv_logo_bg)
        }else{
            setVisible(View.VISIBLE, iv_logo_bg)
        }
    }

    fun hideLogoLayout(){
        setVisible(View.INVISIBLE, iv_logo_mask_view, tv_edit_logo, iv_edit_logo, iv_logo_bg)
    }

    /**
     * Leaves edit mode with nothing committed: example cover back, edit entry visible again,
     * edit-only widgets removed from layout.
     */
    fun hideEditLayout() {
        when (shareData.direction) {
            ValueOf.TemplateOptimized.Orientation.Vertical.value -> iv_share_cover.setImageResource(
                R.drawable.example_custom_s_vertial
            )
            ValueOf.TemplateOptimized.Orientation.Horizontal.value -> iv_share_cover.setImageResource(
                R.drawable.example_custom_s_horizontal
            )
        }
        setVisible(View.VISIBLE, show_edit_layout, view_edit_layout)
        hideLogoLayout()
        setVisible(View.GONE, tv_edit_link, tv_edit_slogan, btnResetBg)
    }

    //显示预览布局
    fun showPreviewLayout(){
        mRightText.setText(R.string.share)
        setVisible(View.VISIBLE, show_edit_layout, view_edit_layout)
        setVisible(View.GONE, btnResetBg, iv_edit_logo, tv_edit_logo)
        tv_edit_slogan.background = getDrawable(R.color.transparent)
        if(mRealyShareCustomData.link == null){
            setVisible(View.INVISIBLE, btn_link, tv_edit_link)
        }else{
            setVisible(View.VISIBLE, btn_link)
            setVisible(View.INVISIBLE, tv_edit_link)
        }

        //塞入当前数据
        val slogan = mRealyShareCustomData.slogan
        if(slogan != null){
            tv_edit_slogan.text = slogan.description
            tv_edit_slogan.setTextColor(Color.parseColor(slogan.colour))
        }

        if(mRealyShareCustomData.link != null){
            val linkButton = mRealyShareCustomData.link!!
            val buttonStyle = linkButton.type
            // Corner radius is 21dp; both colours come from the link's style and must be strings
            // Color.parseColor accepts.
            btn_link.round(dip2px(21f).toFloat(), Color.parseColor(buttonStyle.backgroundColor))
            btn_link.text = linkButton.description
            btn_link.setTextColor(Color.parseColor(buttonStyle.color))
        }

        // The logo is shown without its edit mask, and only when a logo URL was committed.
        if(mRealyShareCustomData.logoUrl != null){
            showLogoLayout(false)
            setLogoImg(mRealyShareCustomData.logoUrl!!)
        }

        if(mRealyShareCustomData.coverUrl != null){
            setCoverImg(mRealyShareCustomData.coverUrl!!)
        }

    }

    //显示编辑布局
    fun hidePreviewLayout(){
        setVisible(View.VISIBLE, btnResetBg, iv_edit_logo, tv_edit_logo)
        tv_edit_slogan.background = getDrawable(R.color.c5322f)
    }

    /**
     * Normal layout for horizontal videos: toolbar shown, scroll view and player anchored below
     * it, full width with height 0 so the "W,9:16" ratio sizes the player.
     */
    private fun showHorizontalLayout() {
        //显示标题
        toolbarLayout.visible = true

        val mScrollView = scollerView.layoutParams as ConstraintLayout.LayoutParams
        mScrollView.topToTop = ConstraintLayout.LayoutParams.UNSET
        mScrollView.topToBottom = R.id.toolbarLayout

        val lp = videoLayout.layoutParams as ConstraintLayout.LayoutParams
        lp.topMargin = dip2px(0f)
        lp.leftMargin = dip2px(0f)
        lp.rightMargin = dip2px(0f)
        lp.width = -1
        lp.height = 0
        lp.topToBottom = R.id.toolbarLayout
        lp.topToTop = ConstraintLayout.LayoutParams.UNSET
        lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        lp.dimensionRatio = "W,9:16"
    }

    /**
     * Full-screen form: toolbar hidden, scroll view pinned to the parent top, and the player
     * height set to screen plus status bar height so it also covers the transparent status bar
     * area. Clearing the ratio stops it from overriding that fixed height.
     */
    private fun showHorizontalFullScreenLayout() {
        toolbarLayout.visible = false

        val mScrollView = scollerView.layoutParams as ConstraintLayout.LayoutParams
        mScrollView.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        mScrollView.topToBottom = ConstraintLayout.LayoutParams.UNSET

        val lp = videoLayout.layoutParams as ConstraintLayout.LayoutParams
        lp.topMargin = dip2px(0f)
        lp.leftMargin = dip2px(0f)
        lp.rightMargin = dip2px(0f)
        lp.width = -1
        lp.height = ViewUtils.screenHeight + ViewUtils.getStatusBarHeight()
        lp.topToBottom = ConstraintLayout.LayoutParams.UNSET
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        lp.dimensionRatio = null
        videoLayout.layoutParams = lp
    }

    /**
     * Normal vertical layout: player inset 40dp on each side, pinned to the parent top, with a
     * "W,16:9" ratio and height 0.
     */
    private fun showVerticallLayout() {

        val mScrollView = scollerView.layoutParams as ConstraintLayout.LayoutParams
        mScrollView.topToTop = ConstraintLayout.LayoutParams.UNSET
        mScrollView.topToBottom = R.id.toolbarLayout

        val lp = videoLayout.layoutParams as ConstraintLayout.LayoutParams
        lp.topMargin = dip2px(0f)
        lp.leftMargin = dip2px(40f)
        lp.rightMargin = dip2px(40f)
        lp.width = -1
        lp.height = 0
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        lp.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        lp.dimensionRatio = "W,16:9"

        videoLayout.layoutParams = lp
    }

    /**
     * Vertical full-screen form; unlike the horizontal one, it does not change toolbar visibility.
     */
    private fun showVerticalFullScreenLayout() {
        val mScrollView = scollerView.layoutParams as ConstraintLayout.LayoutParams
        mScrollView.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        mScrollView.topToBottom = ConstraintLayout.LayoutParams.UNSET

        val lp = videoLayout.layoutParams as ConstraintLayout.LayoutParams
        lp.topMargin = dip2px(0f)
        lp.leftMargin = dip2px(0f)
        lp.rightMargin = dip2px(0f)
        lp.width = -1
        lp.height = ViewUtils.screenHeight + ViewUtils.getStatusBarHeight()
        lp.topToBottom = ConstraintLayout.LayoutParams.UNSET
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        lp.dimensionRatio = null
        videoLayout.layoutParams = lp
    }

    /**
     * Hides the system status bar while the player is full screen; cancelFullScreen restores it.
     */
    private fun setFullScreen() {
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    private fun cancelFullScreen() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Player callback. Horizontal videos only request a screen rotation, and the layout change
     * follows in onConfigurationChanged. Other orientations switch layout in place and make the
     * player re-measure.
     */
    override fun onFullScreenChange(isFullScreen: Boolean) {
        if (isFullScreen) setFullScreen()
        else cancelFullScreen()

        when (shareData.direction) {
            ValueOf.TemplateOptimized.Orientation.Horizontal.value -> {
                requestedOrientation =
                        if (isFullScreen) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            else -> {
                toggleDirection(isFullScreen)
                videoLayout.refreshVideoSize()
            }
        }
    }

    /**
     * Rotation is requested only for horizontal videos, so portrait maps to the normal horizontal
     * layout and landscape to its full-screen form; the player is then resized for the new
     * orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        newConfig?.let {
            when (newConfig.orientation) {
                //竖屏
                Configuration.ORIENTATION_PORTRAIT -> {
                    showHorizontalLayout()
                }
                //横屏
                Configuration.ORIENTATION_LANDSCAPE -> {
                    showHorizontalFullScreenLayout()
                }
            }
            videoLayout.refreshVideoSize(newConfig.orientation)
        }
    }

    /**
     * Shows the account's nickname and avatar when an account is present. Local paths are played
     * as they are; remote values are first resolved with getRealUrl.
     */
    private fun openVideo() {
        AccountMgr.getAccountInfo()?.let {
            tv_name.text = it.nickname
            loadImage(
                this,
                it.headImgUrl,
                mine_user_icon_img,
                error = R.drawable.def_user_icon
            )
        }
        val url = if (shareData.url.isLocalPath()) shareData.url else shareData.url.getRealUrl()
        Logger.d("url = $url")
        videoLayout.setVideoURI(Uri.parse(url))
    }

    private fun setCoverImg(src: String) {
        loadImage(this, src, iv_share_cover)
    }

    /**
     * Loads from a local file so a picked background shows at once, before its upload returns a
     * URL.
     */
    private fun setCoverLocalImg(path: String) {
        Glide.with(this).load(File(path)).into(iv_share_cover)
    }
    /**
     * The logo background is made fully transparent, and on load the mask is resized to the
     * bitmap's aspect ratio inside a 194x98dp box. For example, a 400x100 bitmap (ratio 4, wider
     * than the box's ~1.98) gets the full 194dp width and a height of 194dp/4; a 100x100 bitmap
     * gets the full 98dp height and a 98dp width.
     */
    fun setLogoImg(url: String) {
        //设置透明度
        iv_logo_bg.background.alpha = 0
        Glide.with(this).asBitmap().load(url.getRealUrl()).listener(object : RequestListener<Bitmap> {
            override fun onResourceReady(
                resource: Bitmap,
                model: Any?,
                target: Target<Bitmap>,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                val screenWidth = dip2px(194f)
                val screenHeight = dip2px(98f)
                val screenWidthF = screenWidth.toFloat()
                val screenHeightF = screenHeight.toFloat()
                val bitmapRatio = 1.0f * resource.width / resource.height
                if (bitmapRatio > 1.0f * screenWidthF / screenHeightF) {
                    setMaskDimension(screenWidth, Math.round(screenWidthF / bitmapRatio))
                } else {
                    setMaskDimension(Math.round(screenHeightF * bitmapRatio), screenHeight)
                }
                // Returning false lets Glide still put the bitmap into iv_logo_bg; the listener
                // only sizes the mask.
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>,
                isFirstResource: Boolean
            ): Boolean {
                // Failure is not consumed here, so Glide's normal error handling still applies.
                return false
            }
        })
            .into(iv_logo_bg)
    }

    override fun onClick(v: View?) {
        when(v){
            // Opens the poster picker with the video's orientation; its result arrives under
            // REQUEST_BACKGROUND_IMAGE.
            btnResetBg -> {
                val requestCode = REQUEST_BACKGROUND_IMAGE
                val direction = shareData.direction
                val intent = Intent(this, SharePosterActivity::class.java)
                intent.putExtras(bundleOf("direction" to direction))
                startActivityForResult(intent, requestCode)
            }
            iv_logo_mask_view -> {
                // Logo taps do nothing in preview mode; in edit mode they open a single-image
                // gallery with compression to 1024KB and return under REQUEST_LOGO.
                if(isInEditLayout()){
                    PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())//全部.PictureMimeType.ofAll()、图片.ofImage()、视频.ofVideo()、音频.ofAudio()
                        .freeStyleCropEnabled(false)
                        .isShowOverlay(false)
                        .compressMaxKB(1024)
                        .forResult(REQUEST_LOGO)
                }
            }
            view_edit_layout, show_edit_layout -> {
                showEditLayout()
            }
            btn_link, tv_edit_link -> {
                if(isInEditLayout()){
                    // The link editor is seeded from the committed link, not the draft, when one
                    // exists; otherwise it opens empty.
                    if(mRealyShareCustomData.link != null){
                        val requestCode = REQUEST_CODE_LINK
                        val linkData = mRealyShareCustomData.link
                        val intent = Intent(this, LinkSettingActivity::class.java)
                        intent.putExtras(bundleOf("data" to linkData))
                        startActivityForResult(intent, requestCode)
                    }else{
                        val requestCode = REQUEST_CODE_LINK
                        startActivityForResult(Intent(this, LinkSettingActivity::class.java), requestCode)
                    }
                }
            }
            tv_edit_slogan ->{
                // Builds a TextSprite from the slogan's current text, colour without alpha and
                // pixel text size, then opens the text editor; its result comes back through
                // setText because this activity is passed as the callback.
                if(isInEditLayout()){
                    val text = tv_edit_slogan.text.toString()
                    val color = String.format("#%06X", 0xFFFFFF and tv_edit_slogan.currentTextColor)
                    val textSize = tv_edit_slogan.textSize.toInt()
                    val font = Font(
                        "",
                        textSize.toFloat(),
                        color,
                        "",
                        "",
                        "",
                        "",
                        "",
                        ""
                    )
                    val outward =
                        Outward(0f, 0f, 0f, 0f, 0f, 1, false)
                    val localData = SpriteLocalData()
                    val textSprite = TextSprite(
                        text,
                        font,
                        outward,
                        0,
                        localData
                    )
                    changeText(
                        this,
                        textSprite,
                        this,
                        18
                    )
                }
            }
        }
    }

    /**
     * Sends the committed data to the share API. The cover is added only when set, the watermark
     * falls back to mDefaultUrl, and slogan and link are sent as Gson JSON strings. On success
     * goShare runs with the new share id; on error only the loading dialog is closed.
     */
    private fun onShare() {
        val gson = Gson()
        val params = HashMap<String, Any?>()
        params["id"] = shareData.videoId
        params["title"] = shareData.title
        params["description"] = shareData.description
        if(!mRealyShareCustomData.coverUrl.isNullOrEmpty()) {
            params["attachUrl"] = mRealyShareCustomData.coverUrl
        }
        params["watermark"] = if(mRealyShareCustomData.logoUrl.isNullOrEmpty()){
            mDefaultUrl
        }else{
            mRealyShareCustomData.logoUrl
        }

        if(mRealyShareCustomData.slogan != null){
            params["slogan"] = gson.toJson(mRealyShareCustomData.slogan)
        }

        if(mRealyShareCustomData.link != null){
            params["button"] = gson.toJson(mRealyShareCustomData.link)
        }
        showLoadingDialog()
        // The account is expected to be present here, since !! throws when getAccountInfo returns
        // null.
        val accountInfo = AccountMgr.getAccountInfo()!!
        Logger.d("userId = ${accountInfo.id}")
        Logger.d("videoId = ${shareData.videoId}")
        disposable = RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.ShareApi::class.java)
            .CreateShareVideo(params as HashMap<String, String>)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                hideLoadingDialog()
                goShare(shareData, it.id)
            }, {
                hideLoadingDialog()
            })
    }

    /**
     * The last argument tells the share target whether a link button was committed.
     */
    private fun goShare(d: ShareVideoData, shareVideoId:String) {
        gotoCustomShare(
            this,
            d.videoId,
            shareTitle(d.title),
            d.cover.getRealUrl(),
            d.description,
            shareVideoId,
            mRealyShareCustomData.link != null
        )
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results change only the draft and its preview; nothing reaches the committed data until
        // the top-right button calls applyChange.
        if (resultCode == RESULT_OK ) {
            if(requestCode == REQUEST_BACKGROUND_IMAGE){
                data?.let {
                    // Type 0 means the path can be shown as the cover directly. Any other type is
                    // a local file: it is previewed at once, uploaded, and then replaced by the
                    // uploaded URL.
                    if(it.getIntExtra("type", 0) ==0){
                        mFakeShareCustomData.coverUrl = it.getStringExtra("path")
                        mFakeShareCustomData.coverUrl?.let { coverUrl -> setCoverImg(coverUrl) }
                    }else{
                        val path = it.getStringExtra("path")!!
                        showLoadingDialog(getString(R.string.uploading))
                        setCoverLocalImg(path)
                        uploadFile(path, {
                            mFakeShareCustomData.coverUrl = it
                            Logger.t(TAG).d("设置封面 URL=> $it ")
                            mFakeShareCustomData.coverUrl?.let { coverUrl -> setCoverImg(coverUrl) }
                        }, {})
                    }
                 }
            }else if(requestCode == REQUEST_CODE_LINK){
                data?.let {
                    // isShow defaults to true; an explicit false clears the draft link and brings
                    // back the "add link" placeholder.
                    if(it.getBooleanExtra("isShow", true)){
                        mFakeShareCustomData.link = it.getSerializableExtra("data") as LinkButtonData?
                        if(mFakeShareCustomData.link != null){
                            val linkButton = mFakeShareCustomData.link!!
                            val buttonStyle = linkButton.type
                            btn_link.round(dip2px(21f).toFloat(), Color.parseColor(buttonStyle.backgroundColor))
                            btn_link.text = linkButton.description
                            btn_link.setTextColor(Color.parseColor(buttonStyle.color))
                            setVisible(View.VISIBLE, btn_link)
                            setVisible(View.INVISIBLE, tv_edit_link)
                        }
                    }else{
                        mFakeShareCustomData.link = null
                        setVisible(View.VISIBLE, tv_edit_link)
                        setVisible(View.INVISIBLE, btn_link)
                    }

                }
            }else if(requestCode == REQUEST_LOGO){
                // Only the first selection's cropped path is used; the logo is uploaded and the
                // returned URL becomes the draft logo.
                val selectList = PictureSelector.obtainMultipleResult(data)
                val path = selectList[0].cutPath
                showLoadingDialog("图片上传中..")
                uploadFile(path, {
                    mFakeShareCustomData.logoUrl = it
                    Logger.t(TAG).d("设置LOGO URL=> $it ")
                    mFakeShareCustomData.logoUrl?.let { logoUrl -> setLogoImg(logoUrl) }
                }, {})
            }
        }
    }

    /**
     * Sets the mask size in pixels from setLogoImg's fit calculation.
     */
    private fun setMaskDimension(width:Int, height:Int){
        iv_logo_mask_view.layoutParams.width = width
        iv_logo_mask_view.layoutParams.height = height
    }
    /**
     * Shows a loading dialog, uploads the file and passes the server's filename field to success.
     * The dialog is closed after either callback, and failure also shows a toast. Both callbacks
     * default to no-ops.
     */
    fun uploadFile(path:String, success: (url: String) -> Unit = {}, failure: () -> Unit = {}) {
        showLoadingDialog("图片上传中..")
        uploadFileMain(File(path), {
            success(it.data.filename)
            hideLoadingDialog()
        }, {
            failure()
            hideLoadingDialog()
            toastS(R.string.mine_edit_failure)
        })
    }

    /**
     * Back first leaves full screen, then edit mode, and only then closes the activity. In edit
     * mode the draft is always discarded: if isChange holds the committed values are re-shown in
     * preview, otherwise edit mode closes with the slogan text reset.
     */
    override fun onBackPressed() {
        if(videoLayout.isFullScreen){
            videoLayout.clickFullScreenBtn()
        }else if(isInEditLayout()){
            if(isChange()){
                discardChange()
                showPreviewLayout()
            }else{
                discardChange()
                hideEditLayout()
                setVisible(View.INVISIBLE, btn_link)
                tv_edit_slogan.setText(R.string.edit_slogan)
            }
        }else{
            super.onBackPressed()
        }

    }

    /**
     * Reverts every draft field to the committed value by assigning the same objects.
     */
    fun discardChange(){
        mFakeShareCustomData.logoUrl = mRealyShareCustomData.logoUrl
        mFakeShareCustomData.link = mRealyShareCustomData.link
        mFakeShareCustomData.slogan = mRealyShareCustomData.slogan
        mFakeShareCustomData.coverUrl = mRealyShareCustomData.coverUrl
    }

    /**
     * Commits all four draft fields; onShare reads these values.
     */
    fun applyChange(){
        mRealyShareCustomData.logoUrl = mFakeShareCustomData.logoUrl
        mRealyShareCustomData.coverUrl = mFakeShareCustomData.coverUrl
        mRealyShareCustomData.link = mFakeShareCustomData.link
        mRealyShareCustomData.slogan = mFakeShareCustomData.slogan
    }

    /**
     * True when the draft has a link or a slogan, or a non-blank cover or logo URL. With link null
     * but the default slogan set, the elvis yields the slogan, so the result is true.
     */
    fun isChange():Boolean{
        return  ((mFakeShareCustomData.link
                    ?: mFakeShareCustomData.slogan ) != null
                    || !mFakeShareCustomData.coverUrl.isNullOrBlank()
                    || !mFakeShareCustomData.logoUrl.isNullOrBlank())
    }

    override fun onPause() {
        super.onPause()
        videoLayout.onPause()
    }

    /**
     * Disposes an unfinished share request so its callbacks do not touch views after destruction,
     * then releases the player.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable?.let {
            if (!it.isDisposed) it.dispose()
        }
        disposable = null
        videoLayout.onDestroy()
    }

    /**
     * Edit mode is inferred from the UI: show_edit_layout is hidden only while editing.
     */
    fun isInEditLayout():Boolean{
        return show_edit_layout.visibility != View.VISIBLE
    }
}
