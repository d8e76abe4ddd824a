/*
 * Wires up the shared share panel and builds share posters. initShareView maps the panel's buttons
 * to SHARE_MEDIA values, getShareCore maps each value to a ShareCore class, and
 * shareIndividuationHelper and posterHelper configure optional sections of the same share view. A
 * poster request starts at posterHelper's click and goes to getPoster. getPoster shows a loading
 * dialog, resolves the face and thumbnail URLs to cached local files on an IO thread, composes the
 * bitmap in getPosterImg and saves it. Back on the main thread, the result either opens
 * PosterShareBoard or shows an error. Every activity passed to the poster path must be a
 * BaseActivity, because the loading-dialog calls cast to it.
 */
package com.jalvetec.smartoon.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.TextPaint
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.core.view.forEach

import com.jalvetec.business.http.loadMaterialFile
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.QRCodeUtil
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.function.checked
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.doClick
import com.jalvetec.framework.utils.function.getPressDrawable
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.function.toggleVisible
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.BOTTOM_BG_HEIGHT
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.BOTTOM_BG_WIDTH
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.BOTTOM_BG_X
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.BOTTOM_BG_Y
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.BOTTOM_MASK_HEIGHT
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.BOTTOM_MASK_WIDTH
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.BOTTOM_MASK_X
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.BOTTOM_MASK_Y
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.FACE_SIZE
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.FACE_X
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.FACE_Y
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.IMG_ROUND
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.NICKNAME_TEXT_COLOR
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.NICKNAME_TEXT_SIEZ
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.PLAY_ICON_SIZE
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.PLAY_ICON_X
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.PLAY_ICON_Y
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.POSTER_HEIGHT
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.POSTER_WIDTH
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.QR_SIZE
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.QR_X
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.QR_Y
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.THUMB_H
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.THUMB_ROTATION
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.THUMB_W
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.THUMB_X
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.THUMB_Y
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.TITLE_TEXT_COLOR
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.TITLE_TEXT_SIZE
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.TITLE_X
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.TITLE_Y
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.TOP_MASK_HEIGHT
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.TOP_MASK_WIDTH
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.TOP_MASK_X
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.TOP_MASK_Y
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.USER_NAME_X
import com.jalvetec.laihuabase.constants.ValueOf.POSTER_ITEM_POSITION.Companion.USER_NAME_Y
import com.jalvetec.laihuabase.render.TAG
import com.jalvetec.laihuabase.utils.PosterUtils
import com.jalvetec.laihuabase.utils.dialog
import com.jalvetec.laihuabase.utils.getRealUrl
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.competition.CompetitionMgr
import com.jalvetec.smartoon.utils.share.CopyLinkShareCore
import com.jalvetec.smartoon.utils.share.EmailShareCore
import com.jalvetec.smartoon.utils.share.FaceBookShareCore
import com.jalvetec.smartoon.utils.share.MessageShareCore
import com.jalvetec.smartoon.utils.share.ShareCore
import com.jalvetec.smartoon.utils.share.TwitterShareCore
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Builds a single-entry map keyed by the receiver and returns that entry's value, with the elvis
 * fallback used only if the lookup gives null.
 */
fun SHARE_MEDIA.getShareChannel(): String{
    val channelList = hashMapOf(this to "")
    return channelList[this] ?: ""
}


/**
 * 初始化分享信息，分享布局相同
 */
fun initShareView(shareContentLayout: ViewGroup, isMulti:Boolean = false, itemClick:(SHARE_MEDIA)->Unit){
    // Maps each button's view id to its platform; as a lazy local it is built on the first click
    // and then shared by every child's listener.
    val platforms by lazy{
        val tmp = SparseArray<SHARE_MEDIA>()
        tmp.put(R.id.message_tv, SHARE_MEDIA.MESSAGE)
        tmp.put(R.id.facebook_tv, SHARE_MEDIA.FACEBOOK)
        tmp.put(R.id.twitter_tv, SHARE_MEDIA.TWITTER)
        tmp.put(R.id.email_tv, SHARE_MEDIA.EMAIL)
        tmp.put(R.id.copy_tv, SHARE_MEDIA.COPY_LINK)
        return@lazy tmp
    }
    val staticsEventNames by lazy{
        val tmp = SparseArray<String>()
        tmp.put(R.id.message_tv, "all_click_WeChat_share")
        tmp.put(R.id.facebook_tv, "all_click_wechat_share")
        tmp.put(R.id.twitter_tv, "all_click_weibo_share")
        tmp.put(R.id.copy_tv, "all_click_QQ_share")
        tmp.put(R.id.email_tv, "all_click_qqzone_share")
        return@lazy tmp
    }
    // Only direct children of shareContentLayout get listeners, and the clicked view's id selects
    // the platform, so a child maps to a platform only if it carries one of the five ids above.
    shareContentLayout.children.forEach { view ->
        view.click {
            itemClick(platforms[it.id])
        }
    }
}

/**
 * 根据平台获取ShareCore
 */
fun getShareCore(media: SHARE_MEDIA): Class<out ShareCore> {
    // The map is rebuilt on every call; a media value with no entry falls back to
    // MessageShareCore, so a class is always returned.
    val map: HashMap<SHARE_MEDIA, Class<out ShareCore>> = hashMapOf(
            Pair(SHARE_MEDIA.MESSAGE, MessageShareCore::class.java),
            Pair(SHARE_MEDIA.TWITTER, TwitterShareCore::class.java),
            Pair(SHARE_MEDIA.FACEBOOK, FaceBookShareCore::class.java),
            Pair(SHARE_MEDIA.EMAIL, EmailShareCore::class.java),
            Pair(SHARE_MEDIA.COPY_LINK, CopyLinkShareCore::class.java)
    )
    return map[media] ?: MessageShareCore::class.java
}

/**
 * 个性化功能显示
 * 个性化功能 、 参赛功能 动作处理
 */
fun shareIndividuationHelper(shareView: View, shareData: ShareData, activity: AppCompatActivity, isShowIndividuation: Boolean = false,isShowCompettion : Boolean = true, checkCallBack: (Boolean) -> Unit = {}, individuationClick: () -> Unit = {}){
    // One ImageView is created per helper call, and the same instance is handed to every see-case
    // dialog opened from this view.
    val casePicView = ImageView(activity).apply {
        setImageResource(R.drawable.icon_share_case)
        scaleType = ImageView.ScaleType.FIT_XY
    }
    // The create button only forwards to individuationClick; the helper does nothing else on that
    // tap.
    val tvCreate = shareView.findViewById<ImageView>(R.id.tv_share_individuation)
    tvCreate.click {
        individuationClick()
    }
    val tvSeeCase = shareView.findViewById<TextView>(R.id.tv_see_case)
    tvSeeCase.click {
        // Shows the case picture at full screen width, and the builder callback makes a tap on the
        // picture dismiss its dialog.
        dialog(activity, casePicView, ViewUtils.screenWidth, -1) { view, dialog ->
            view.click { dialog.dismiss() }
        }.show()
    }

    //是否显示个性化功能模块
    shareView.findViewById<ConstraintLayout>(R.id.individuation_layout).setVisible(isShowIndividuation)

    //显示参赛功能模块
    val isShowCompetitionLayout = !CompetitionMgr.isEnd() && CompetitionMgr.canSubmit()
    // Shows the competition block only when CompetitionMgr reports the competition not ended and
    // submission allowed, and the caller has not turned it off. For example, a running competition
    // with isShowCompettion = false stays hidden.
    shareView.findViewById<ConstraintLayout>(R.id.competition_layout).setVisible(isShowCompetitionLayout && isShowCompettion)

    // The details link is looked up inside the competition layout and opens whatever URL
    // CompetitionMgr supplies.
    shareView.findViewById<ConstraintLayout>(R.id.competition_layout).findViewById<TextView>(R.id.tv_hint_understand_the_details).click {
        activity.gotoWebActivity(CompetitionMgr.getCompetitionDetailsUrl())
    }


    // Tapping the frame toggles the checkbox, which fires the checked-change listener set below,
    // so both the box and its frame drive the same expand and shrink.
    shareView.findViewById<FrameLayout>(R.id.cb_check_layout).click {
        shareView.findViewById<CheckBox>(R.id.cb_expand_shrink).toggle()
    }
    // Takes a snapshot of the direct children that are visible now, excluding the checkbox frame.
    // It must come after the two setVisible calls above, so that any of those sections hidden
    // there, if it is a direct child, is left out. The cast below requires shareView to be a
    // ViewGroup.
    val ids = arrayListOf<View>()
    (shareView as ViewGroup).forEach {
        if (it.id != R.id.cb_check_layout && it.visibility == View.VISIBLE) {
            ids.add(it)
        }
    }

    shareView.findViewById<CheckBox>(R.id.cb_expand_shrink).checked(getPressDrawable(R.drawable.icon_share_expand, R.drawable.icon_share_expand_hl), getPressDrawable(R.drawable.icon_share_expand, R.drawable.icon_share_expand_hl))
    // Each check change calls toggleVisible on every view in the fixed snapshot, then reports the
    // new state. Views hidden at setup are never part of the list, and the list is not refreshed
    // when visibility changes later.
    shareView.findViewById<CheckBox>(R.id.cb_expand_shrink).setOnCheckedChangeListener { _, isChecked ->
        if(ids.isValid()){
            ids.forEach {
                it.toggleVisible()
            }
        }
        checkCallBack(isChecked)
    }
}

/**
 * 海报分享：生成海报后打开海报分享页
 */
fun posterHelper(activity: AppCompatActivity,shareView: View, shareData: ShareData, posterClick: () -> Unit = {}){
    // Makes the poster entry visible; the poster work itself runs only when tv_share_poster is
    // clicked through doClick.
    shareView.findViewById<RelativeLayout>(R.id.poster_share_layout).setVisible(true)
    doClick({
        // Only ShareVideoData and ShareOfflineData are handled. Because this when is a statement
        // with no else, a click with any other ShareData subtype does nothing.
        when(shareData){
            is ShareVideoData ->{
                // Missing user info gives an empty head URL and nickname rather than stopping the
                // poster.
                val headUrl = shareData.userInfo?.headImgUrl ?: ""
                val nickname = shareData.userInfo?.nickname ?: ""
                // Matches the stored direction against the horizontal and vertical values, and any
                // value matching neither produces Square.
                val orientation = when(shareData.direction){
                    ValueOf.TemplateOptimized.Orientation.Horizontal.value -> ValueOf.TemplateOptimized.Orientation.Horizontal
                    ValueOf.TemplateOptimized.Orientation.Vertical.value -> ValueOf.TemplateOptimized.Orientation.Vertical
                    else -> ValueOf.TemplateOptimized.Orientation.Square
                }
                // The image array order matters: index 0 is the face URL and index 1 the cover,
                // matching how getPoster reads paths[0] and paths[1].
                getPoster(activity, orientation, shareData.videoId, arrayOf(getRealUrl(headUrl), shareData.cover), nickname, shareData.title,  shareData.getRealShareUrl()) {
                    (activity as BaseActivity<*>).hideLoadingDialog()
                    if (it != null) {
                        // On success, the saved poster path and the share page are sent to
                        // PosterShareBoard in a PosterShareData under "posterDataKey", and
                        // posterClick runs after that screen is started.
                        activity.startActivity(Intent(activity, PosterShareBoard::class.java).putExtras(bundleOf("posterDataKey" to PosterShareData(it, shareData.page))))
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        posterClick()
                    } else {
                        // A null path means generating or saving the poster failed, so the user
                        // gets a retry notice instead.
                        getDialogInstance("知道了", "生成海报失败，请重试", true).show(activity.supportFragmentManager, "")
                    }
                }
            }
            is ShareOfflineData ->{
                // Offline data always uses the horizontal layout with no face URL and no nickname,
                // and actId takes the place of the video id.
                getPoster(activity, ValueOf.TemplateOptimized.Orientation.Horizontal, shareData.actId, arrayOf("", shareData.cover), "", shareData.title, shareData.shareUrl) {
                    (activity as BaseActivity<*>).hideLoadingDialog()
                    if (it != null) {
                        activity.startActivity(Intent(activity, PosterShareBoard::class.java).putExtras(bundleOf("posterDataKey" to PosterShareData(it, shareData.page))))
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        posterClick()
                    } else {
                        getDialogInstance("知道了", "生成海报失败，请重试", true).show(activity.supportFragmentManager, "")
                    }
                }
            }
        }
    }, shareView.findViewById<TextView>(R.id.tv_share_poster))
}

/**
 * Shows the loading dialog on the calling thread, so the call belongs on the main thread, and
 * hiding the dialog is left to the callback. The callback receives the saved poster path or null.
 */
fun getPoster(activity: Activity, direction: ValueOf.TemplateOptimized.Orientation, id: String, imgUrl: Array<String>, nickName: String, title: String, qrUrl: String, callback: (String?) -> Unit) {
    (activity as BaseActivity<*>).showLoadingDialog("生成中")
    // The callable runs on the IO scheduler and its result arrives on the main thread. In RxJava
    // 2, a null return from fromCallable is emitted as an error, so the else branch below also
    // reaches callback(null) through the error handler.
    Observable.fromCallable {
        val paths = mutableListOf<String>() //0是人脸，1是缩略图
        imgUrl.forEach { img ->
            var localPath = CacheMgr.getFileLocalFilePath(img)   //获取本地的缩略图路径
            // A missing cache file is downloaded first: the Retrofit call runs synchronously on
            // this thread. If the download fails, the path is still added and the image may not
            // exist when the poster is drawn.
            if (!FileTools.exists(localPath)) {    //缓存不存在的话去下载
                loadMaterialFile(img).subscribe({}, {
                    it.printStackTrace()
                })
            }
            // One entry is added per URL, so paths keeps the input's order and size. Fewer than
            // two URLs would throw at paths[1], which also ends in callback(null).
            paths.add(localPath)
        }
        // getPosterImg decodes these local files directly. A missing face is replaced with a
        // default icon, but a thumbnail that cannot be decoded makes it return null.
        val bitmap = getPosterImg(activity, direction, paths[0], paths[1], nickName, title, qrUrl)
        if (ImageUtils.isValidateBitmap(bitmap)) {
            // The bitmap is recycled only after it is written to the path CacheMgr gives for id,
            // and the callback receives that path, not the bitmap.
            val path = CacheMgr.getPosterPath(id)
            FileTools.saveToFile(bitmap!!, path)
            ImageUtils.recycle(bitmap)
            path
        } else {
            null
        }
    }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
        callback(it)
    }, {
        // Any exception thrown while building or saving the poster, or the null result, ends as
        // callback(null), so the caller's dialog-hiding code runs on every outcome.
        it.printStackTrace()
        callback(null)
    })
}

fun getPosterImg(context: Context, direction: ValueOf.TemplateOptimized.Orientation, facePath: String, thumbPath: String, nickname: String, title: String, url: String): Bitmap? {
    Logger.t(TAG).d("生成海报方向 => %d", direction.value)
    // Stores the direction in the shared POSTER_ITEM_POSITION holder before any of the imported
    // size and position values below are read.
    POSTER_ITEM_POSITION.DIRECTION = direction

    // Decodes the thumbnail at THUMB_W by THUMB_H and the face as a FACE_SIZE square.
    val thumb = ImageUtils.getImageFromPath(thumbPath, THUMB_W, THUMB_H)
    var face = ImageUtils.getImageFromPath(facePath, FACE_SIZE, FACE_SIZE)


    // A face that cannot be decoded is replaced by the bundled default user icon scaled to the
    // same square, so the face alone never makes the poster fail.
    if (!ImageUtils.isValidateBitmap(face)) {
        face = ImageUtils.scale(BitmapFactory.decodeResource(context.resources, R.drawable.def_user_icon), FACE_SIZE, FACE_SIZE, true)
    }

    val logo_bitmap = BitmapFactory.decodeResource(ViewUtils.getResources(), R.mipmap.ic_launcher)
    // Encodes url as a QR code of QR_SIZE with the launcher icon as its logo.
    val qr_Bitmap = QRCodeUtil.createQRCodeWithLogo(url, QR_SIZE, logo_bitmap)        //分享链接二维码
    val playIcon = BitmapFactory.decodeResource(context.resources, R.drawable.icon_poster_play)
    val mask_top_Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.poster_top_mask)
    val mask_bottom_Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.poster_bottom_mask)
    val mask_bottom_bg_Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.poster_bottom_bg)
    // All seven bitmaps must be valid, and a single failure returns null with no partial poster.
    // The launcher logo is not part of this check.
    if (ImageUtils.isValidateBitmap(thumb) && ImageUtils.isValidateBitmap(face) && ImageUtils.isValidateBitmap(qr_Bitmap)
            && ImageUtils.isValidateBitmap(playIcon) && ImageUtils.isValidateBitmap(mask_top_Bitmap)
            && ImageUtils.isValidateBitmap(mask_bottom_bg_Bitmap) && ImageUtils.isValidateBitmap(mask_bottom_Bitmap)) {
        // The thumbnail and the QR code get the same IMG_ROUND corner radius, and the thumbnail is
        // also rotated by THUMB_ROTATION.
        val thumbImg = ImageUtils.createRoundImage(thumb!!, IMG_ROUND)
        val imageItem1 = PosterUtils.ImageItem(thumbImg, THUMB_X, THUMB_Y, THUMB_ROTATION)
        val faceRound = ImageUtils.createCircleImage(face!!, FACE_SIZE)
        val imageItem2 = PosterUtils.ImageItem(faceRound, FACE_X, FACE_Y)
        val textPaint = TextPaint().apply {
            color = NICKNAME_TEXT_COLOR
            textSize = NICKNAME_TEXT_SIEZ
        }
        // Cuts the nickname to 10 characters and the title below to 14; a 12-character nickname,
        // for example, becomes its first 10 characters plus "...". Because centerInPost is false,
        // each text item is placed at its own coordinates.
        val imageItem5 = PosterUtils.TextItem(getEllipsizeText(nickname, 10), USER_NAME_X, USER_NAME_Y, textPaint, centerInPost = false)

        val textPaintTitle = TextPaint().apply {
            color = TITLE_TEXT_COLOR
            textSize = TITLE_TEXT_SIZE
        }
        val imageItem6 = PosterUtils.TextItem(getEllipsizeText(title,14), TITLE_X, TITLE_Y, textPaintTitle, centerInPost = false)
        val qr_RoundImage = ImageUtils.createRoundImage(qr_Bitmap!!, IMG_ROUND)
        val imageItem3 = PosterUtils.ImageItem(qr_RoundImage, QR_X, QR_Y)
        val playIconRound = ImageUtils.scale(playIcon, PLAY_ICON_SIZE, PLAY_ICON_SIZE, true)
        val imageItem4 = PosterUtils.ImageItem(playIconRound, PLAY_ICON_X, PLAY_ICON_Y)
        val mask_top = ImageUtils.scale(mask_top_Bitmap, TOP_MASK_WIDTH, TOP_MASK_HEIGHT, true)
        val imageItem7 = PosterUtils.ImageItem(mask_top, TOP_MASK_X, TOP_MASK_Y)

        val mask_bottom = ImageUtils.scale(mask_bottom_Bitmap, BOTTOM_MASK_WIDTH, BOTTOM_MASK_HEIGHT, true)
        val imageItem8 = PosterUtils.ImageItem(mask_bottom, BOTTOM_MASK_X, BOTTOM_MASK_Y)

        val mask_bg = ImageUtils.scale(mask_bottom_bg_Bitmap, BOTTOM_BG_WIDTH, BOTTOM_BG_HEIGHT, true)
        val imageItem9 = PosterUtils.ImageItem(mask_bg, BOTTOM_BG_X, BOTTOM_BG_Y)

        val bg = PosterUtils.BackgroundItem(Color.WHITE, POSTER_WIDTH, POSTER_HEIGHT)

        // Passes the image items in this order: thumbnail, top mask, bottom mask, bottom
        // background, face, QR, play icon. The two text items are passed as a separate array.
        return PosterUtils.createPoster(context, bg, arrayOf(imageItem1,  imageItem7, imageItem8, imageItem9,imageItem2, imageItem3, imageItem4), arrayOf(imageItem5, imageItem6))
    } else {
        // On failure, each bitmap from the validity check is passed to ImageUtils.recycle before
        // null is returned.
        ImageUtils.recycle(thumb)
        ImageUtils.recycle(qr_Bitmap)
        ImageUtils.recycle(face)
        ImageUtils.recycle(playIcon)
        ImageUtils.recycle(mask_top_Bitmap)
        ImageUtils.recycle(mask_bottom_bg_Bitmap)
        ImageUtils.recycle(mask_bottom_Bitmap)
        return null
    }
}

/**
 * Cuts only when the text is longer than length and length is positive. ("Hello World", 5) gives
 * "Hello...", while ("Hello", 5) or any length of 0 or less returns the text unchanged. A cut
 * result is length + 3 characters long, and lengths count UTF-16 chars.
 */
fun getEllipsizeText(text: String, length: Int): String {
    var rs = text
    if (rs.length > length && length > 0) {
        rs = "${rs.subSequence(0, length)}..."
    }
    return rs
}
