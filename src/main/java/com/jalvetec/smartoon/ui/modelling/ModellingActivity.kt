/*
 * Runs an avatar-building screen that keeps the parts being edited in one map keyed by part name
 * and gives that map to modellingView for drawing. It switches between an edit layout, which is a
 * ViewPager of part lists with a tab indicator, and an expression layout that shows three GIFs
 * from the GIF storage folder. initModelling uses the "sex" extra and
 * ModellingDataMgr.modellingData to decide whether to start from default parts or from the saved
 * module. Rendering runs GifRenderRunnable on a new thread, which reports through MyHandler
 * messages 0, 1 and 2; the last one shows the finish dialog, returns to the expression layout and
 * saves the edit map into mModellingModule. From the export dialog a GIF can be copied into DCIM,
 * or its PNG can be cropped, flattened onto white, uploaded and set as the user's head image.
 */
package com.jalvetec.smartoon.ui.modelling

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.View

import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.computeDisWithPhoneHeight
import com.jalvetec.framework.utils.function.computeDisWithScreenW
import com.jalvetec.framework.utils.function.round
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.file.convertTransparentTo
import com.jalvetec.framework.utils.file.notifyGallery
import com.jalvetec.framework.utils.getReal
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.security.MD5Tools
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.mvp.IBasePresenter
import com.jalvetec.laihuabase.render.gif.RenderListener
import com.jalvetec.laihuabase.render.gif.data.Action
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.dialog
import com.jalvetec.laihuabase.widget.dialog.CommonDialogFragment
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.person.PersonElementFragment
import com.jalvetec.smartoon.ui.modelling.data.ModellingModule
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartData
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartType
import com.jalvetec.smartoon.ui.modelling.data.ModellingTypeData
import com.jalvetec.smartoon.ui.modelling.data.SexType
import com.jalvetec.smartoon.utils.uploadFileMain
import com.orhanobut.logger.Logger
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.util.FileUtils

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_person_modelling.*
import kotlinx.android.synthetic.main.dialog_gif_save.view.*

import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator

/**
 * Passed to PersonModellingAdapter as its IEditCallback, so the part pages read and change the
 * edit map through setPart and getModellingData.
 */
class ModellingActivity : BaseActivity<IBasePresenter>(),IEditCallback,View.OnClickListener{

    /**
     * Last saved module; null when ModellingDataMgr holds none. Backing out of editing restores
     * the parts from it.
     */
    private var mModellingModule: ModellingModule? = null
    /**
     * Assigned in initModelling before showEditLayout checks it, and rebuilt there whenever the
     * requested sex differs from the adapter's.
     */
    private lateinit var mAdapter: PersonModellingAdapter
    override fun init(savedInstanceState: Bundle?) {
        // The presenter must exist before any Rx chain below calls mPresenter.addDisposable.
        mPresenter = BasePresenter()
        // Starts false, so backing out of an edit layout opened at launch finishes the activity
        // instead of restoring the saved module.
        isFromGifShow = false
        initModelling(intent)

        hideStatusBar()

        iv_back.setOnClickListener(this)
        iv0.setOnClickListener(this)
        iv1.setOnClickListener(this)
        iv2.setOnClickListener(this)
        iv_edit.setOnClickListener(this)
        iv_sex.setOnClickListener(this)
        iv_export.setOnClickListener(this)
    }

    /**
     * A new intent goes through the same sex and module resolution as launch. mSexType keeps its
     * old value when the new intent has no "sex" extra.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        initModelling(intent)
    }

    override fun onClick(v: View) {
        when{
            v == iv_back -> doBackPressedAction()
            // Gives the tapped thumbnail a 3px grey border, clears the other two, and opens the
            // export dialog for action 0. The dialog's dismiss callback removes the border again.
            v == iv0 -> {
                iv0.round(5f, 0, 3f, Color.parseColor("#dbdbdb"))
                iv1.round(5f, 0)
                iv2.round(5f, 0)
                showExportDialog(0)
            }
            v == iv1 ->{
                iv1.round(5f, 0, 3f, Color.parseColor("#dbdbdb"))
                iv0.round(5f, 0)
                iv2.round(5f, 0)
                showExportDialog(1)
            }
            v == iv2 ->{
                iv2.round(5f, 0, 3f, Color.parseColor("#dbdbdb"))
                iv1.round(5f, 0)
                iv0.round(5f, 0)
                showExportDialog(2)
            }
            v == iv_edit ->{
                // Marks the edit as started from the expression layout, so a confirmed back press
                // reloads the saved parts instead of finishing.
                isFromGifShow = true
                showEditLayout()

                eventU("click_edit_face_figure_alter")
            }
            v == iv_sex ->{
                // Set before leaving for ChoiceSexActivity, so a later back-out of editing reverts
                // rather than closes.
                isFromGifShow = true
                startActivity(Intent(this, ChoiceSexActivity::class.java))
            }
            v == iv_export -> doGifRender()
        }
    }

    override fun onBackPressed() {
        doBackPressedAction()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any render updates still queued. The render thread can post more messages after
        // this, and handleMessage ignores them through its isDestroyed check.
        handler.removeMessages(0)
        handler.removeMessages(1)
        handler.removeMessages(2)
    }

    /**
     * Order sets both the page order and the tab order; code indexes it with viewPager.currentItem
     * and the selected position. BODY has no entry, so it gets no tab even though the defaults
     * include it.
     */
    private var icons: List<ModellingTypeData> = listOf(
            ModellingTypeData(ModellingPartType.HAIR, R.drawable.ic_modelling_hairstyle_normal, R.drawable.ic_modelling_hairstyle_focus),
            ModellingTypeData(ModellingPartType.FACE, R.drawable.ic_modelling_face_normal, R.drawable.ic_modelling_face_focus),
            ModellingTypeData(ModellingPartType.EYEBROW, R.drawable.ic_modelling_eyebrow_normal, R.drawable.ic_modelling_eyebrow_focus),
            ModellingTypeData(ModellingPartType.EYE, R.drawable.ic_modelling_eye_normal, R.drawable.ic_modelling_eye_focus),
            ModellingTypeData(ModellingPartType.NOSE, R.drawable.ic_modelling_nose_normal, R.drawable.ic_modelling_nose_focus),
            ModellingTypeData(ModellingPartType.MOUTH, R.drawable.ic_modelling_mouth_normal, R.drawable.ic_modelling_mouth_focus),
            ModellingTypeData(ModellingPartType.GLASSES, R.drawable.ic_modelling_glasses_normal, R.drawable.ic_modelling_glasses_focus),
            ModellingTypeData(ModellingPartType.CLOTHES, R.drawable.ic_modelling_jacket_normal, R.drawable.ic_modelling_jacket_focus),
            ModellingTypeData(ModellingPartType.TROUSERS, R.drawable.ic_modelling_trousers_normal, R.drawable.ic_modelling_trousers_focus),
            ModellingTypeData(ModellingPartType.SHOES, R.drawable.ic_modelling_shoes_normal, R.drawable.ic_modelling_shoes_focus)
    )

    private var isFromGifShow = false

    /**
     * Outside the edit layout this is a plain back press. Inside it, confirming the tips dialog
     * either reverts to the saved module (the sex is taken from it, parts reloaded and the
     * expression layout shown) or finishes the activity.
     */
    private fun doBackPressedAction(){
        if(group_edit.visibility == View.VISIBLE){
            CommonDialogFragment().tips(getS(R.string.modelling_backpressed_tips)).callback(null,{
                if(isFromGifShow){
                    // Asserts mModellingModule is non-null. Any stored sex value other than MALE's
                    // maps to FEMALE.
                    mSexType = if(mModellingModule!!.sex == SexType.MALE.value) SexType.MALE else SexType.FEMALE
                    initModellingLocal()
                    showGifLayout()
                    (mAdapter.instantiateItem(viewPager, viewPager.currentItem) as AbsModellingListFragment).updateFocus()
                    isFromGifShow = false
                }else{
                    super.onBackPressed()
                }
            }).show(supportFragmentManager, "TAG-ModellingBackPressedDialog")
        }else{
            super.onBackPressed()
        }
    }

    override fun initActivityConfig(activityConfig:ActivityConfig){
        super.initActivityConfig(activityConfig)
        with(activityConfig){
            setHideNavigation(false)
            setStatusBarTransparent(false)
            setPortraitScreenOrientation(false)
            setHideNavigation(false)
            setUseStatusBar(false)
            // Keeps the display awake while this screen is shown, which covers the render wait.
            keepScreenOn = true
        }
    }

    override fun getResId(): Int {
        return R.layout.activity_person_modelling
    }

    /**
     * Shared by doGifRender and MyHandler; MyHandler clears it when rendering ends.
     */
    var processDialog: ModellingProgressDialog? = null

    /**
     * Shows the progress dialog, then 200 ms later builds a module from the current map values and
     * starts the render thread. The values come out in HashMap iteration order, not in insertion
     * order.
     */
    private fun doGifRender(){

        processDialog = ModellingProgressDialog()
        processDialog?.show(supportFragmentManager, "TAG-ModellingProgressDialog")
        Handler().postDelayed({
            // The activity can be destroyed during the 200 ms delay, so the render is skipped
            // then.
            if (isDestroyed) return@postDelayed
            processDialog?.process(false, 0)
            val results = ArrayList<ModellingPartData>()
            for ((_,editData) in mModellingEditData){
                results.add(editData)
            }
            val moduleData = ModellingModule(mSexType.value, results)

            // The listener is called on the render thread, so each callback only posts a message
            // for MyHandler to handle on the main thread.
            Thread(GifRenderRunnable(this, moduleData, object:RenderListener{
                override fun onStart() {
                    handler?.sendEmptyMessage(0)
                }

                override fun onRendering(progress: Float) {
                    val message = Message.obtain()
                    message.what = 1
                    // Scales progress to a whole percent, truncating: 0.375 becomes 37 and 0.999
                    // becomes 99. The 100 is only sent by message 2.
                    message.arg1 = (progress * 100).toInt()
                    handler?.sendMessage(message)
                }

                override fun onStop() {
                    handler?.sendEmptyMessage(2)
                }

            })).start()
        }, 200)
    }

    /**
     * Keyed by partName, so each part has at most one entry. The same instance is given to
     * modellingView and returned by getModellingData, so every holder sees in-place changes.
     */
    internal val mModellingEditData = HashMap<String, ModellingPartData>()

    /**
     * Shows the expression layout with the current parts and loads the three action GIFs by fixed
     * file name.
     */
    private fun showGifLayout(){
        updateModellingView()
        setVisible(View.GONE, group_edit)
        setVisible(View.VISIBLE, group_expression)
        // Memory and disk caching are skipped so that a GIF re-rendered under the same file name
        // is read from the file again instead of being served from Glide's cache.
        val options = RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
        Glide.with(this).load(StorageConstants.GIF + File.separator + Action.SAY_HELLO.actionName + ".gif").apply(options).into(iv0)
        Glide.with(this).load(StorageConstants.GIF + File.separator + Action.ARROGANT.actionName + ".gif").apply(options).into(iv1)
        Glide.with(this).load(StorageConstants.GIF + File.separator + Action.ENCOURAGE.actionName + ".gif").apply(options).into(iv2)

        modellingView.postDelayed({
            modellingView.startScaleAnim(true)
        },100)
    }

    /**
     * Rebuilds the adapter and indicator only when one exists for a different sex. It then picks
     * the scale animation from the current page's part.
     */
    private fun showEditLayout(){
        setVisible(View.GONE, group_expression)
        setVisible(View.VISIBLE, group_edit)
        if(::mAdapter.isInitialized){
            if(mAdapter.sex != mSexType){
                mAdapter = PersonModellingAdapter(supportFragmentManager,icons,mSexType,this)
                viewPager.adapter = mAdapter
                initMagicIndicator(icons)
            }
        }
        // Example: page 7 is CLOTHES, so startScaleAnim(true); page 1 is FACE, so
        // startScaleAnim(false).
        when(icons[viewPager.currentItem].part){
            ModellingPartType.CLOTHES, ModellingPartType.SHOES, ModellingPartType.TROUSERS -> {
                modellingView.postDelayed({
                    modellingView.startScaleAnim(true)
                },100)
            }
            else ->{
                modellingView.postDelayed({
                    modellingView.startScaleAnim(false)
                },100)
            }
        }
    }

    /**
     * The base path is built from the index, for example action 1 gives GIF folder/action1.
     * followed by "gif" or "png". The three callbacks handle save to gallery, use as head image,
     * and dismissal.
     */
    private fun showExportDialog(action: Int) {
        val gifFile = StorageConstants.GIF + File.separator + "action" + action + "."
        ModellingExportDialog().callback({
            val gifPath = gifFile + "gif"
            // The DCIM copy is named by the current millisecond time, so each save makes a new
            // file.
            val path = Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DCIM + "/" + System.currentTimeMillis() + ".gif"
            // The copy runs on the io scheduler, and either outcome shows the same dialog layout
            // on the main thread. On failure the text is switched to the failure message.
            val disposable = Single.fromCallable {
                FileUtils.copyFile(gifPath, path)
            }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        notifyGallery(path)
                        dialog(this@ModellingActivity, R.layout.dialog_gif_save, computeDisWithScreenW(3, 2), computeDisWithPhoneHeight(4, 1)) { dialog, d ->
                            dialog.round(5f)
                            dialog.nielian_king_i_know.click {
                                d.dismiss()
                            }
                        }.show()
                    },{
                        dialog(this@ModellingActivity, R.layout.dialog_gif_save, computeDisWithScreenW(3, 2), computeDisWithPhoneHeight(4, 1)) { dialog, d ->
                            dialog.round(5f)
                            dialog.nielian_save_text.text = getS(R.string.upload_nielian_failed)
                            dialog.nielian_king_i_know.click {
                                d.dismiss()
                            }
                        }.show()
                    })
            // Registered with the presenter so the copy can be disposed with it.
            mPresenter.addDisposable(disposable)
        }, {
            eventU("click_edit_face_figure_use")
            val pngPath = gifFile+"png"
            val file = File(pngPath)
            // Cropping needs the PNG rendered next to the GIF. If it is missing, a toast is shown
            // instead.
            if(file.exists()){
                val options = UCrop.Options()
                options.setFreeStyleCropEnabled(false)
                options.setHideBottomControls(true)
                // A fixed 1:1 ratio with free-style cropping off gives a square image. The result
                // returns through onActivityResult with UCrop.REQUEST_CROP.
                options.withAspectRatio(1f, 1f)
                options.setShowCropGrid(false)
                options.setShowOverlay(true)
                options.setShowCrop(false)
                UCrop.of(Uri.fromFile(file),Uri.fromFile(File(cacheDir,System.currentTimeMillis().toString() +UCrop.OUT_PUT_FORMAT)))
                        .withOptions(options)
                        .startIndependent(this)
            }else{
                toastS(getString(R.string.upload_nielian))
            }
        }, {
            // Only in the expression layout are thumbnail borders cleared when the dialog closes.
            if(group_expression.visibility == View.VISIBLE){
                iv0.round(5f, 0)
                iv1.round(5f, 0)
                iv2.round(5f, 0)
            }
        }).icon(gifFile+"gif").show(supportFragmentManager, "TAG-ModellingExportDialog")
    }


    private fun showFinishDialog(){
        // Asserts that modellingView can give a preview bitmap at the moment rendering ends.
        ModellingFinishDialog().icon(modellingView.getPreviewBitmap()!!)
                .show(supportFragmentManager, "TAG-ModellingFinishDialog")

    }



    /**
     * Created as a field during construction on the main thread, so the no-argument Handler binds
     * to the main looper. Code 0 means start, 1 carries a percent in arg1, and 2 means done.
     */
    inner class MyHandler: Handler(){

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (isDestroyed) return
            when{
                msg.what == 0 -> processDialog?.process(false, 0)
                msg.what == 1 -> processDialog?.process(false, msg.arg1)
                msg.what == 2 -> {

                    eventU("callback_edit_face_figure")

                    processDialog?.process(true, 100)
                    // Cleared after the final update, so later messages find no dialog to update.
                    processDialog = null


                    PersonElementFragment.sIsNeedRefresh = true
                    showFinishDialog()
                    showGifLayout()
                    // Called after showGifLayout to save the edits as the new module, so a later
                    // back-out of editing restores this version.
                    updateModellingModule()
                }
            }
        }
    }

    /**
     * NONE only until initModelling resolves it to MALE or FEMALE.
     */
    private var mSexType: SexType = SexType.NONE



    private var handler = MyHandler()


    private fun updateModellingModule(){
        // Builds a new list, but the ModellingPartData objects stay shared with the edit map.
        val results = ArrayList<ModellingPartData>()
        for ((_,editData) in mModellingEditData){
            results.add(editData)
        }
        mModellingModule = ModellingModule(mSexType.value, results)
    }

    /**
     * Resolves the sex and chooses a starting state. With no saved module: MALE if no sex was
     * given, then defaults and the edit layout. With a saved module and no sex: the module's sex,
     * saved parts and the expression layout. With a saved module and a sex given: defaults if the
     * two differ, otherwise the saved parts.
     */
    private fun initModelling(intent:Intent?){
        if(intent != null){
            if(intent.extras != null){
                if(intent.extras!!.containsKey("sex")){
                    // Any value other than MALE's, including unknown ones, becomes FEMALE.
                    mSexType = if(intent.extras!!.getInt("sex") == SexType.MALE.value) SexType.MALE else SexType.FEMALE
                }
            }
        }
        mModellingModule = ModellingDataMgr.modellingData
        var isChangeSex = false
        if(mModellingModule == null){
            mSexType = if(mSexType == SexType.NONE) SexType.MALE else mSexType
            isChangeSex = true
        }else if(mModellingModule != null && mSexType == SexType.NONE){
            mSexType = if(mModellingModule!!.sex == SexType.MALE.value) SexType.MALE else SexType.FEMALE
        }else if (mModellingModule == null || mSexType == SexType.NONE || mSexType.value != mModellingModule!!.sex){
            isChangeSex = true
        }
        mAdapter = PersonModellingAdapter(supportFragmentManager,icons,mSexType,this)
        viewPager.adapter = mAdapter
        initMagicIndicator(icons)

        if(isChangeSex){
            initModellingDefault()
            showEditLayout()
        }else{
            initModellingLocal()
            showGifLayout()
        }
        // Gives the view the same map instance that later edits change in place.
        modellingView.personModule = mModellingEditData
    }

    /**
     * Every part starts at file "0", including BODY, which has no tab. Old entries are cleared
     * first, so parts of the other sex do not carry over.
     */
    private fun initModellingDefault(){
        mModellingEditData.clear()
        val datas = ArrayList<ModellingPartData>().apply {
            add(ModellingPartData(mSexType.value, ModellingPartType.HAIR.partName, "0", 0))
            add(ModellingPartData(mSexType.value, ModellingPartType.BODY.partName, "0", 1))
            add(ModellingPartData(mSexType.value, ModellingPartType.FACE.partName, "0", 2))
            add(ModellingPartData(mSexType.value, ModellingPartType.EYEBROW.partName, "0", 3))
            add(ModellingPartData(mSexType.value, ModellingPartType.EYE.partName, "0", 4))
            add(ModellingPartData(mSexType.value, ModellingPartType.NOSE.partName, "0", 5))
            add(ModellingPartData(mSexType.value, ModellingPartType.MOUTH.partName, "0", 6))
            add(ModellingPartData(mSexType.value, ModellingPartType.TROUSERS.partName, "0", 10))
            add(ModellingPartData(mSexType.value, ModellingPartType.CLOTHES.partName, "0", 11))
            add(ModellingPartData(mSexType.value, ModellingPartType.SHOES.partName, "0", 9))
        }

        for (data in datas){
            mModellingEditData[data.partName] = data
        }
    }

    private fun initModellingLocal(){
        mModellingEditData.clear()
        // Replaces the map contents with the saved parts. If two parts share a name, the later one
        // wins.
        for (data in mModellingModule!!.parts){
            mModellingEditData[data.partName] = data
        }
    }

    /**
     * Builds a new navigator and forwards ViewPager scroll events to the indicator. Selecting a
     * clothing, trousers or shoes page scales the figure one way, and any other page the other
     * way.
     */
    private fun initMagicIndicator(list: List<ModellingTypeData>){
        val navigator = CommonNavigator(this)
        navigator.adapter = IndicatorAdapter(list, viewPager)
        indicator.navigator = navigator

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
                indicator.onPageScrollStateChanged(state)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                indicator.onPageScrolled(position, positionOffset, positionOffsetPixels)
            }

            override fun onPageSelected(position: Int) {
                indicator.onPageSelected(position)
                when(icons[position].part){
                    ModellingPartType.CLOTHES, ModellingPartType.SHOES, ModellingPartType.TROUSERS -> {
                        modellingView.startScaleAnim(true)
                    }
                    else ->{
                        modellingView.startScaleAnim(false)
                    }
                }
            }
        })
    }

    /**
     * An empty fileName removes an existing part, and a non-empty one adds or replaces it. An
     * empty fileName for an absent part changes nothing. The view is refreshed in every case.
     */
    override fun setPart(data: ModellingPartData) {
        if(mModellingEditData.containsKey(data.partName)){
            if(data.fileName.isEmpty()){
                mModellingEditData.remove(data.partName)
            }else{
                mModellingEditData[data.partName] = data
            }
        }else if(data.fileName.isNotEmpty()){
            mModellingEditData[data.partName] = data
        }
        updateModellingView()
    }

    private fun updateModellingView(){
        modellingView.personModule = mModellingEditData
    }

    override fun getModellingData(): HashMap<String, ModellingPartData> {
        return this.mModellingEditData
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP){
            if(data != null){
                // Asserts UCrop returned an output URI with a path.
                val path = UCrop.getOutput(data)!!.path
                Logger.t(TAG).d("cut path is  $path ")
                val disposable = Single.just(path)
                        .subscribeOn(Schedulers.io())
                        .map {
                            Logger.t(TAG).d("cut path map thread ${Thread.currentThread().name} : ")
                            // Decodes the crop, fills transparent pixels with white, and saves a
                            // PNG named from MD5Tools.convert16 of the crop path. The same crop
                            // path therefore maps to the same cache file.
                            val bitmap = BitmapFactory.decodeFile(path)
                            val convert = convertTransparentTo(bitmap, Color.WHITE)
                            val filePath = StorageConstants.IMAGE_CACHE_PATH + "/" + MD5Tools.convert16(path) + ".png"
                            FileTools.saveToFile(convert, filePath)
                            filePath
                        }
                        .doOnSubscribe {
                            // Shows the loading dialog, which stays up until uploadIcon's final or
                            // failure callback hides it.
                            showLoadingDialog(null, false)
                        }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            uploadIcon(it)
                        }, {
                            // If the conversion fails, the unconverted crop file is uploaded
                            // instead.
                            uploadIcon(path)
                        })
                mPresenter.addDisposable(disposable)
            }
        }
    }

    /**
     * Uploads the file, then sends editUserInfo with the current nickname and the uploaded
     * filename as headImgUrl. On success it shows a confirmation and updates the stored account's
     * headImgUrl; any failure hides the loading dialog and toasts.
     */
    fun uploadIcon(p: String) {
        uploadFileMain(File(p), { upload ->
            val param = hashMapOf<String, Any>("nickname" to AccountMgr.getUserInfo().nickname.getReal(), "headImgUrl" to upload.data.filename)

            val disposable = RetrofitMgr.commonRetrofit.create(JalveTecApi.UserApi::class.java).editUserInfo(param)
                    .buildScheduler()
                    .doOnSubscribe {
                        showLoadingDialog(null, false)
                    }
                    .callBack({
                        dialog(this@ModellingActivity, R.layout.dialog_gif_save, computeDisWithScreenW(3, 2), computeDisWithPhoneHeight(4, 1)) { dialog, d ->
                            dialog.round(5f)
                            dialog.nielian_save_text.text = getS(R.string.modelling_change_user_icon)
                            dialog.nielian_king_i_know.click {
                                d.dismiss()
                            }
                        }.show()
                        val account = AccountMgr.getAccountInfo()
                        // The server change is kept even when no local account is stored; only the
                        // local copy is skipped then.
                        if(account != null){
                            account.headImgUrl = upload.data.filename
                            AccountMgr.saveAccountInfo(account)
                        }
                    }, { toastS(getS(R.string.mine_edit_failure)) }, { hideLoadingDialog() }, true)
            mPresenter.addDisposable(disposable)
        }, {
            hideLoadingDialog()
            toastS(R.string.mine_edit_failure)
        })
    }
}
