/*
 * Edits the signed-in account's nickname, sex and avatar. On start the form is filled from
 * AccountMgr. Tapping the avatar opens a square, compressed gallery pick under request code 188;
 * the result is previewed and uploaded at once, and the returned filename is stored in
 * uploadAvatarUrl. Tapping complete validates the nickname and posts nickname, sex index and any
 * uploaded avatar name. On success it writes the same values into the cached account, returns
 * RESULT_OK and closes.
 */
package com.jalvetec.smartoon.ui.mine

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Size
import android.widget.RadioButton
import androidx.core.view.get
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.jalvetec.framework.utils.function.checked
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.computeWidthWithH
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.function.roundHeight
import com.jalvetec.framework.utils.getS
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.imgselector.tools.PictureFileUtils
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.uploadFileMain
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.activity_edit_user.*
import java.io.File
import java.nio.charset.Charset

class EditUserActivity : BaseActivity<IBasePresenter>() {

    /**
     * Set only after an avatar upload succeeds. A later failed upload leaves the earlier value in
     * place, and while it is null the edit request carries no headImgUrl.
     */
    private var uploadAvatarUrl: String? = null
    /**
     * List order defines the sex value sent and stored: 0, 1 or 2 for the three buttons. Any id
     * not in the list gives -1 from indexOf.
     */
    private val sexId = arrayListOf(R.id.rb_boy, R.id.rb_girl, R.id.rb_secret)

    // radio button id -> (unchecked drawable, checked drawable)
    private val idDraweabl: HashMap<Int, Size> by lazy {
        // Size serves only as a pair of ints here: width holds the unchecked drawable id and
        // height the checked one, read back in initUI.
        hashMapOf(sexId[0] to Size(R.drawable.ic_male, R.drawable.ic_male_check)
                , sexId[1] to Size(R.drawable.ic_female, R.drawable.ic_female_check)
                , sexId[2] to Size(R.drawable.ic_secret, R.drawable.ic_secret_check))
    }

    override fun getResId() = R.layout.activity_edit_user

    /**
     * The presenter is assigned first because uploadInfo registers its disposable on it.
     */
    override fun init(savedInstanceState: Bundle?) {
        mPresenter = BasePresenter()
        initUI()
        updateData()
    }


    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setSteep(true)
    }

    private fun initUI() {
        loadingDialog.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }

        edit_user_icon_layout.click {
            chooseImg()
        }

        edit_complete_tv.click {
            uploadInfo()
        }
        title_bar_title_tv.text = getString(R.string.mine_edit_user_title)
        edit_name_et.roundHeight(strokeWidth = 1f, strokeColor = parseColor("#adadad"))
        edit_sex_layout.roundHeight(strokeWidth = 1f, strokeColor = parseColor("#adadad"))
        // Each button is made square from its height. The drawable pair is applied inside post so
        // it runs after layout. A child whose id is missing from the map keeps its default look.
        for (i in 0 until edit_sex_radiogroup.childCount) {
            (edit_sex_radiogroup[i] as RadioButton).apply {
                computeWidthWithH(1f)
                post {
                    idDraweabl[id]?.let {
                        checked(it.width, it.height)
                    }
                }
            }
        }
        edit_complete_tv.roundHeight(parseColor("#D20000"))
    }

    @SuppressLint("CheckResult")
    private fun uploadInfo() {

        val nickname = edit_name_et.text.toString().trim()
        // Length is counted in GBK bytes, where ASCII characters take one byte and Chinese
        // characters two. For example, "ab" is 2 bytes and rejected, while "小明" is 4 bytes and
        // accepted; at most 32 bytes pass.
        val byteLen = nickname.toByteArray(Charset.forName("GBK")).size
        if (byteLen !in 4..32) {
            toastS(R.string.mine_edit_control_name_size)
            return
        }
        if (FormatValidationTools.containsEmoji(nickname)) {
            toastS(R.string.not_allow_contains_Emoji)
            return
        }
        // With no button checked, checkedRadioButtonId is -1, so indexOf returns -1 and that value
        // is sent as sex.
        val sexIndex = sexId.indexOf(edit_sex_radiogroup.checkedRadioButtonId)
        val param = HashMap<String, Any>()
        param["nickname"] = nickname
        param["sex"] = sexIndex
        if (uploadAvatarUrl.isValid()) {
            param["headImgUrl"] = uploadAvatarUrl!!
        }
        val api = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.UserApi::class.java)
        // The loading dialog appears on subscription, and the third lambda given to callBack hides
        // it. Because initUI made the dialog non-cancelable, the user cannot dismiss it while the
        // request runs.
        val request = api.editUserInfo(param).buildScheduler().doOnSubscribe { showLoadingDialog() }
        val disposable = request.callBack({
            toastS(R.string.mine_edit_success)
            // The cached account receives exactly the values just sent, so AccountMgr reflects the
            // edit without refetching. If no account is cached, this step is skipped.
            AccountMgr.getAccountInfo()?.let {
                it.nickname = nickname
                it.sex = sexIndex
                if (uploadAvatarUrl.isValid()) {
                    it.headImgUrl = uploadAvatarUrl
                    Logger.t(TAG).d(" headImgUrl " + it.headImgUrl)
                }
                AccountMgr.saveAccountInfo(it)
            }
            // The result is set before closing so the caller's onActivityResult sees RESULT_OK.
            // Afterwards the picker's cache directory is cleared.
            setResult(Activity.RESULT_OK)
            onBackPressed()
            PictureFileUtils.deleteCacheDirFile(this)
        }, {
            toastS(getS(R.string.mine_edit_failure))
        }, {
            hideLoadingDialog()
        }, true)

        mPresenter.addDisposable(disposable)
    }

    private fun chooseImg() {
        // Crops to a 1:1 ratio and compresses to at most 256 KB, with both sides sized from
        // edit_icon_h. The code 188 must match the check in onActivityResult.
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .freeStyleCropEnabled(false)
            .isShowOverlay(true)
            .isShowCrop(false)
            .withAspectRatio(1, 1)
            .compress(true)
            .compressGrade(4)
            .compressWH(ViewUtils.getDimenPx(R.dimen.edit_icon_h), ViewUtils.getDimenPx(R.dimen.edit_icon_h))
            .compressMaxKB(256)
            .forResult(188)
    }

    @SuppressLint("SetTextI18n")
    private fun updateData() {
        val userInfo = AccountMgr.getAccountInfo()
        userInfo?.let {
            edit_name_et.setText(it.nickname)
            edit_name_et.setSelection(edit_name_et.text.length)
            // The stored sex index is mapped back to a button id through sexId via getSafe.
            edit_sex_radiogroup.check(getSafe(sexId, it.sex))
            val headImgUrl = it.headImgUrl
            loadImage(this, headImgUrl, edit_user_icon_img, error = R.drawable.def_user_icon)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 188) {
            // Only RESULT_OK is handled. Cancelling the picker leaves both the shown avatar and
            // uploadAvatarUrl unchanged.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    val localMedia = selectList[0]
                    // The compressed file is previewed before the upload finishes. If the upload
                    // fails, the preview stays but uploadAvatarUrl does not change, so saving
                    // sends the earlier name or none.
                    Glide.with(this).load(localMedia.compressPath).apply(RequestOptions().centerCrop())
                        .into(edit_user_icon_img)
                    //开始上传照片
                    showLoadingDialog()
                    uploadFileMain(File(localMedia.compressPath), {
                        uploadAvatarUrl = it.data.filename
                        hideLoadingDialog()
                    }, { hideLoadingDialog();toastS(R.string.mine_edit_failure) })
                }
            }
        }
    }


    /**
     * Adds nothing beyond the superclass; uploadInfo calls it to close the screen after a
     * successful save.
     */
    override fun onBackPressed() {
        super.onBackPressed()
    }

    /**
     * White status bar to go with the steep (immersive) config set in initActivityConfig.
     */
    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }
}
