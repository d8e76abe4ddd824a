/*
 * Shows a poster cover decoded from a file path passed in the intent, with a row of share icons
 * built from iconShareList. init clears the icon row and adds one weighted ImageView per map
 * entry. It then decodes the cover on the io scheduler into mBg and shows it on the main thread.
 * The download icon saves that same mBg to the gallery. onDestroy disposes the decode subscription
 * before recycling mBg.
 */
package com.jalvetec.smartoon.utils

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_poster_share.*

class PosterShareBoard : BaseActivity<BasePresenter>() {

    companion object {
        const val DATA_KEY = "posterDataKey"
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.apply {
            hideNavigation = true
            setStatusBarTransparent(true)
        }
    }

    override fun getResId(): Int {
        return R.layout.activity_poster_share
    }

    @SuppressLint("CheckResult")
    override fun init(savedInstanceState: Bundle?) {
        // Clearing first means the row holds only the icons generated from the map, whatever the
        // layout file declared.
        poster_share_layout.removeAllViews()
        poster_share_layout.round(5f)
        iconShareList.forEach {
            // Width 0 with weight 1 splits the row equally; with the single current entry, that
            // icon spans the whole width.
            poster_share_layout.addView(generateImageIcon(it.key), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        img_poster_close.click {
            onBackPressed()
        }

        // Decode the cover off the main thread, then show it
        mDisposable = Observable.fromCallable {
            // The callable returns Unit and hands the bitmap over through mBg; decodeFile yields
            // null for an unreadable file, so nothing is shown then.
            mBg = BitmapFactory.decodeFile(shareData.cover)
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    mBg?.apply {
                        img_poster_cover.setImageBitmap(this)
                    }
                }

    }

    // Stays null until the background decode finishes, so tapping download earlier does nothing.
    var mBg: Bitmap? = null
    lateinit var mDisposable: Disposable

    // The drawable id is both the shown image and the key looked up again in iconShareList to pick
    // the platform on click.
    private fun generateImageIcon(drawable: Int): ImageView {
        return ImageView(this).apply {
            setImageResource(drawable)
            click {
                when (iconShareList[drawable]) {
                    SHARE_MEDIA.MORE -> {
                        mBg?.apply {
                            FileTools.saveImageToGallery(this@PosterShareBoard, this, "jalvetec") {
                                toastS(R.string.poster_save_file)
                            }
                        }
                    }
                    else -> {
                        ShareImgData().shareUrl = shareData.cover
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guards against onDestroy running before init assigned the subscription.
        if (::mDisposable.isInitialized) {
            if (!mDisposable.isDisposed) {
                mDisposable.dispose()
            }
        }
        // Recycled only after disposing, so a pending main-thread callback cannot show a recycled
        // bitmap.
        ImageUtils.recycle(mBg)
    }

    // A linked map keeps insertion order, so icons appear left to right in put order.
    private val iconShareList by lazy {
        linkedMapOf<Int, SHARE_MEDIA>().apply {
            put(R.drawable.icon_share_download, SHARE_MEDIA.MORE)
        }
    }

    // The unchecked cast throws if the extra is missing or holds another type.
    private val shareData by lazy { intent.getSerializableExtra(DATA_KEY) as PosterShareData }

    private val shareHelper by lazy {
        ShareHelper(this).apply {
            onSuccess {
                eventCallback("callback_video_share_from_id", "success", it, shareData.pageName , "")
            }
            error1 = { platform: SHARE_MEDIA, throwable: Throwable ->
                eventCallback("callback_video_share_from_id", "failure", platform, shareData.pageName , "")
            }
        }
    }
}
