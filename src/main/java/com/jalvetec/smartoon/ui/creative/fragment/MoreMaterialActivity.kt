/*
 * Shows materials of one type in scrollable tabs, one tab per style fetched from the server. Each
 * tab hosts a MaterialListFragment that receives the style id, the type and a search keyword. The
 * upload button opens the picture picker, using typeId as the request code. onActivityResult
 * uploads the picked file, posts the URL on RxBus as a background or image event, and closes the
 * screen. Subclasses can supply a keyword or their own tab building.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView

import androidx.core.os.bundleOf
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.jalvetec.business.data.rxevent.BgUrlEvent
import com.jalvetec.business.data.rxevent.ImgUrlEvent
import com.jalvetec.business.data.rxevent.MoreMaterialEvent
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.ViewPagerAdapter
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.indexOfSafe
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.AbsMoreTabActivity
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.util.uploadHandleData
import com.jalvetec.smartoon.utils.gotoSearch

import java.util.UUID

open class MoreMaterialActivity : AbsMoreTabActivity() {
    /**
     * This value is also the picker request code, so onActivityResult tells background uploads
     * from other uploads by requestCode alone.
     */
    protected val typeId by lazy {
        intent.getIntExtra(
            "type_key",
            ValueOf.ElementFileType.BACKGROUND_IMG.materialType
        )
    }

    override fun init(bundle: Bundle?) {
        super.init(bundle)
        findViewById<ImageView>(R.id.material_upload_img).setVisible(true)
        findViewById<ImageView>(R.id.material_upload_img).click {
            uploadMaterial()
        }
    }

    override fun initActivityConfig(activityConfig: BaseActivity.ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.isSteep = true
        activityConfig.isApplyRxBus = true
    }

    override fun bindData(bundle: Bundle?) {
        // The keyword is read once, before the request, so every tab fragment is created with the
        // same value.
        val searchKeyword = getKeyWord()
        RetrofitMgr.commonRetrofit.create(JalveTecApi.ElementApi::class.java)
            .homeStyle()
            .setCheckEmpty(true)
            .buildScheduler()
            .callBack({
                val styleList = arrayListOf<Int>()
                val tabList = arrayListOf<String>()
                // Ids and names are added in the same order, so tab i always shows style i.
                it.data.forEach {
                    styleList.add(it.id)
                    tabList.add(it.name)
                }
                findViewById<TabLayout>(R.id.material_tab).tabMode = TabLayout.MODE_SCROLLABLE
                bindData(tabList, styleList, typeId, searchKeyword)
            })
    }

    /**
     * Every page gets the same typeId and keyword and differs only in its style id.
     */
    protected open fun bindData(
        tabList: ArrayList<String>,
        styleList: ArrayList<Int>,
        typeId: Int,
        searchKeyword: String
    ) {
        val params = arrayListOf<Bundle>()
        val fragments = arrayListOf<Class<*>>()
        styleList.forEach {
            params.add(
                bundleOf(
                    "style_bundle_key" to it,
                    "type_key" to typeId,
                    "search_keyword_key" to searchKeyword
                )
            )
            fragments.add(MaterialListFragment::class.java)
        }
        // The page limit equals the page count, so the pager keeps every tab's fragment once it
        // has been created.
        findViewById<ViewPager>(R.id.material_viewpager).offscreenPageLimit = fragments.size
        findViewById<ViewPager>(R.id.material_viewpager).adapter =
            ViewPagerAdapter(supportFragmentManager, tabList, fragments, params)
        findViewById<TabLayout>(R.id.material_tab).setupWithViewPager(findViewById<ViewPager>(R.id.material_viewpager))
        // Preselects the tab whose style matches the current scene's style id.
        val typeIndex = styleList.indexOfSafe(SceneEntitySetMgr.styleId)
        chooseItem(typeIndex)
    }

    override fun doSearch() {
        gotoSearch(typeId)
    }

    private fun uploadMaterial() {
        // The crop defaults to landscape 16:9. A vertical template flips it to 9:16.
        var aspectRatioX = 16
        var aspectRatioY = 9
        if (SceneEntitySetMgr.mTemplateModel.optimized == ValueOf.TemplateOptimized.Orientation.Vertical.name) {
            aspectRatioX = 9
            aspectRatioY = 16
        }
        // Backgrounds are cropped to the template ratio and compressed to the template resolution.
        // Other materials may be GIFs and use no fixed ratio.
        if (typeId == ValueOf.ElementFileType.BACKGROUND_IMG.materialType) {
            PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .freeStyleCropEnabled(false)
                .withAspectRatio(aspectRatioX, aspectRatioY)
                .compress(true)
                .isShowOverlay(true)
                .compressGrade(4)
                .compressMaxKB(256)
                .compressWH(
                    SceneEntitySetMgr.mTemplateModel.resolution.width.toInt(),
                    SceneEntitySetMgr.mTemplateModel.resolution.height.toInt()
                )
                .forResult(typeId)
        } else {
            PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .isGif(true)
                .previewGif(true)
                .compress(true)
                .isShowOverRotate(true)
                .compressGrade(4)
                .compressMaxKB(256)
                .forResult(typeId)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On cancel both branches are empty, so the method returns and the screen stays open.
        if (resultCode != Activity.RESULT_OK) {
            when (requestCode) {
                ValueOf.ElementFileType.BACKGROUND_IMG.materialType -> {

                }
                else -> {

                }
            }
            return
        }
        if (requestCode == ValueOf.ElementFileType.BACKGROUND_IMG.materialType) {//背景图
            // A background upload posts the request code and a fresh random UUID with the URL. The
            // upload's disposable goes to the presenter so it is released with it. Upload errors
            // are ignored.
            val subscribe = uploadHandleData(data, {
                RxBus.getDefault().post(BgUrlEvent(it, requestCode, UUID.randomUUID().toString()))
            }, {
            })
            subscribe?.let {
                mPresenter.addDisposable(it)
            }
        } else {
            // Non-background uploads post only the URL, as an ImgUrlEvent.
            val subscribe = uploadHandleData(data, {
                RxBus.getDefault().post(ImgUrlEvent(it))
            }, {
            })
            subscribe?.let {
                mPresenter.addDisposable(it)
            }
        }
        // The screen closes right after starting the upload and does not wait for the callback.
        onBackPressed()
    }

    /**
     * Any MoreMaterialEvent closes this screen, whatever its content.
     */
    @Subscribe
    fun handleMoreMaterialItemClick(moreMaterialEvent: MoreMaterialEvent) {
        finish()
    }

    /**
     * The default is an empty keyword; subclasses override this to pass a search term to every
     * tab.
     */
    protected open fun getKeyWord(): String {
        return ""
    }

    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }
}
