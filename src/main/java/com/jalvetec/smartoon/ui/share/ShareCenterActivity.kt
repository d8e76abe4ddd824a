/*
 * Runs a share-and-upload screen whose cards send a logged-in user to other screens or a media
 * picker, and shows an overlay that tracks uploads run by the UploadShareMgr singleton. init sets
 * up the status bar and card listeners, then initUploadView caches the overlay's children in
 * lateinit fields and registers start, progress, failure and success callbacks that switch the
 * overlay between uploading, failed and succeeded states. Gallery picks come back through
 * onActivityResult under request code 188 and are turned into a UploadCloudData list for the
 * manager. onDestroy rebinds every callback to an empty lambda.
 */
package com.jalvetec.smartoon.ui.share

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat

import com.jalvetec.business.data.UploadCloudData
import com.jalvetec.framework.utils.StatusBarUtil
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.getResDrawable
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.permissions.RxPermissions
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.mine.LoginActivity
import com.jalvetec.smartoon.ui.share.manager.ManagerFileActivity
import com.jalvetec.smartoon.ui.share.music.LocalMusicActivity
import com.jalvetec.smartoon.ui.share.record.RecordActivity

import kotlinx.android.synthetic.main.fragment_share_center.*

class ShareCenterActivity : BaseActivity<BasePresenter>(), View.OnClickListener, View.OnTouchListener {

    // Built on first use, which is the first tap on the record card, and tied to this activity for
    // its permission requests.
    private val mRxPermissions: RxPermissions by lazy {
        RxPermissions(this@ShareCenterActivity)
    }
    // These six views are assigned only in initUploadView, so reading any of them before init()
    // has run throws UninitializedPropertyAccessException.
    lateinit var mUploadingView: ConstraintLayout
    lateinit var mUploadSuccess: TextView
    lateinit var mUploadFailure: ConstraintLayout
    lateinit var mUploadProgress: ProgressBar
    lateinit var mUploadStatus: TextView
    lateinit var mUploadFailureText: TextView

    // The overlay and title views reached through the synthetic imports, such as upload_view, are
    // found in this layout.
    override fun getResId(): Int {
        return R.layout.fragment_share_center
    }

    override fun init(savedInstanceState: Bundle?) {
        // The back icon's top padding is set to the status bar height so the icon sits below the
        // transparent status bar set up next.
        val titleBarBackImg = findViewById<ImageView>(R.id.title_bar_back_img)
        titleBarBackImg.setPadding(
                titleBarBackImg.paddingLeft, StatusBarUtil.getStatusBarHeight(this),
                titleBarBackImg.paddingRight, titleBarBackImg.paddingBottom)
        StatusBarUtil.setTransparentForImageViewInFragment(this, null)
        StatusBarUtil.setStatusBarDarkModeOfVersionM(this)
        StatusBarUtil.MiuiSetStatusBarDarkMode(true, this)
        StatusBarUtil.FlymeSetStatusBarLightMode(window, true)
        // Each of the five cards gets both a click and a touch listener; the touch handler returns
        // false, so the click still fires after the press dimming.
        findViewById<TextView>(R.id.tv_share_center_share_work).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_share_center_upload_pic).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_share_center_upload_music).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_share_center_upload_record).setOnClickListener(this)

        findViewById<TextView>(R.id.tv_share_center_share_work).setOnTouchListener(this)
        findViewById<TextView>(R.id.tv_share_center_upload_pic).setOnTouchListener(this)
        findViewById<TextView>(R.id.tv_share_center_upload_music).setOnTouchListener(this)
        findViewById<TextView>(R.id.tv_share_center_upload_record).setOnTouchListener(this)

        findViewById<TextView>(R.id.tv_share_center_manger_file).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_share_center_manger_file).setOnTouchListener(this)

        // Runs after the listeners are set; setCardText only fills the title.
        initUploadView()
        setCardText()
    }

    fun initUploadView() {
        // The retry and close buttons share this activity's onClick, so they also pass through its
        // login check.
        upload_view.findViewById<Button>(R.id.btn_upload_failure_retry).setOnClickListener(this)
        upload_view.findViewById<ImageView>(R.id.iv_upload_failure_close).setOnClickListener(this)
        mUploadSuccess = upload_view.findViewById(R.id.tv_upload_success)
        mUploadProgress = upload_view.findViewById(R.id.pg_upload_status)
        mUploadStatus = upload_view.findViewById(R.id.tv_upload_status)
        mUploadingView = upload_view.findViewById(R.id.ll_uploading)
        mUploadFailure = upload_view.findViewById(R.id.cl_upload_failure)
        mUploadFailureText = upload_view.findViewById(R.id.tv_upload_failure_text)
        mUploadProgress.round(5f)
        // On a notched device the overlay grows by 10dp converted to pixels, added to whatever
        // height the layout gave it.
        if (JalveTecApplication.getInstance().hasNotch) {
            (upload_view.layoutParams as ConstraintLayout.LayoutParams).height += ViewUtils.dip2px(10f)
        }
        // The bar's max is reset to total on every update, and done feeds both the bar and the
        // counter; for example done 3 and total 10 give a bar at 3 of 10 and the label "3/10".
        UploadShareMgr.getInstance().bindProgress { done, total ->
            mUploadProgress.max = total
            updateUploadingStatus(done, done, total)
        }
        // Only the failure count is used; it ends up in the failure label, and the first argument
        // is ignored.
        UploadShareMgr.getInstance().bindMistake { _, count ->
            toastS(R.string.enjoy_together_upload_failed)
            showUploadFailure(count)
        }
        // After success the overlay stays for 3000 ms, then hideUploadView fades it over another
        // 1000 ms, so it is gone about 4 s after the callback.
        UploadShareMgr.getInstance().binSuccess {
            toastS(R.string.enjoy_together_upload_succeed)
            showUploadSuccess()
            upload_view.postDelayed({
                hideUploadView()
            }, 3000)
        }
        // Resets the bar to 0 and shows "0/total", but leaves the bar's max as the last progress
        // callback set it.
        UploadShareMgr.getInstance().bindStart { total ->
            updateUploadingStatus(0, 0, total)
        }
    }


    // The login check comes before any branch, so a logged-out user gets LoginActivity for every
    // click, and the extras carry a page name and this class's simple name.
    override fun onClick(v: View?) {
        if(!AccountUtils.hasLogined()) {
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtras(bundleOf("pageName" to "共享", "pageId" to this@ShareCenterActivity.javaClass.simpleName))
            startActivity(intent)
            return
        }
        // A null view matches no branch, so nothing happens.
        when (v?.id) {
            R.id.tv_share_center_share_work -> {
                startActivity(Intent(this, ShareMineWorkActivity::class.java))
            }
            R.id.tv_share_center_upload_pic -> {
                // Opens the picker for all media types, with GIFs and multiple choice up to 99
                // items, no cropping and 20-second video limits; 188 is the request code that
                // onActivityResult checks.
                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofAll())
                        .isGif(true)
                        .multipleChoose(true)
                        .maxSelectNum(99)
                        .enableCrop(false)
                        .recordVideoSecond(20)
                        .videoMaxSecond(20)
                        .forResult(188)
            }
            R.id.tv_share_center_upload_music -> {
                startActivity(Intent(this, LocalMusicActivity::class.java))
            }
            R.id.tv_share_center_manger_file -> {
                startActivity(Intent(this, ManagerFileActivity::class.java))
            }
            R.id.tv_share_center_upload_record -> {
                // RxPermissions emits a single true only when every requested permission is
                // granted, so denying either one shows the denial toast.
                mRxPermissions.request(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe {
                            if (it) {
                                startActivity(Intent(this, RecordActivity::class.java))
                            } else {
                                toastS(R.string.enjoy_together_record_permission_deny)
                            }
                        }
            }
            R.id.btn_upload_failure_retry -> {
                UploadShareMgr.getInstance().tryUploadMistake()
            }
            // The manager's failed entries are cleared before the overlay fades out.
            R.id.iv_upload_failure_close -> {
                UploadShareMgr.getInstance().clearMistake()
                hideUploadView()
            }
        }
    }

    // Dims the touched view while pressed
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (v != null) {
            if (event!!.action == MotionEvent.ACTION_DOWN) {
                v.alpha = 0.5f
            } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                v.alpha = 1f
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        return false
    }

    @SuppressLint("SetTextI18n")
    fun updateUploadingStatus(progress: Int, curr: Int, total: Int) {
        showUploadingView()
        mUploadProgress.progress = progress
        mUploadStatus.text = String.format("%d/%d", curr, total)
    }

    // Success and uploading both use a white background at half opacity, and only the success text
    // is shown.
    fun showUploadSuccess() {
        upload_view.visibility = View.VISIBLE
        upload_view.background = getResDrawable(R.color.white)
        upload_view.alpha = 0.5f
        mUploadSuccess.visibility = View.VISIBLE
        mUploadFailure.visibility = View.GONE
        mUploadingView.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    fun showUploadFailure(count: Int) {
        upload_view.visibility = View.VISIBLE
        upload_view.background = getResDrawable(R.color.translucent)
        upload_view.alpha = 1f
        mUploadFailure.visibility = View.VISIBLE
        mUploadSuccess.visibility = View.GONE
        mUploadingView.visibility = View.GONE
        mUploadFailureText.text = String.format("上传失败(%d)", count)
    }

    fun showUploadingView() {
        upload_view.visibility = View.VISIBLE
        upload_view.background = getResDrawable(R.color.white)
        upload_view.alpha = 0.5f
        mUploadSuccess.visibility = View.GONE
        mUploadFailure.visibility = View.GONE
        mUploadingView.visibility = View.VISIBLE
    }

    fun hideUploadView() {
        // After the 1000 ms fade the overlay becomes GONE and its alpha goes back to the 0.5 used
        // by the uploading and success states.
        ViewCompat.animate(upload_view).alpha(0f).setDuration(1000).withEndAction {
            upload_view.visibility = View.GONE
            upload_view.alpha = 0.5f
        }.start()
    }

    private fun setCardText() {
        tv_share_center_main_title.text = Html.fromHtml("Upload&Share")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 188 from the picker is handled; any other result is ignored.
        if (requestCode == 188) {
            val list = PictureSelector.obtainMultipleResult(data)
            // Each picked item becomes one UploadCloudData with its path, duration, width and
            // height, and the whole list goes to the manager in one addUploadList call.
            list.map {
                UploadCloudData(it.path, it.duration, width = it.width, height = it.height)
            }.let {
                UploadShareMgr.getInstance().addUploadList(it)
            }
        }
    }

    override fun onDestroy() {
        // The callbacks below close over this activity's views, so each one is rebound to an empty
        // lambda after teardown.
        super.onDestroy()
        // Replace the callbacks with no-ops once the activity is gone
        UploadShareMgr.getInstance().bindProgress { _, _ ->

        }
        UploadShareMgr.getInstance().bindStart {

        }
        UploadShareMgr.getInstance().bindMistake { _, _ ->

        }
        UploadShareMgr.getInstance().binSuccess {

        }
    }
}
