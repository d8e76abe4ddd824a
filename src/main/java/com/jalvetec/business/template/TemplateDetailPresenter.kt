/*
 * Drives a template detail screen: it fetches one template's details by id, tracks whether the
 * user has favorited it, and on request loads the full template JSON and hands it to
 * SceneEntitySetMgr. loadTemplateData must succeed first, because collection and
 * loadTemplateDataJson silently do nothing while templateData is null. The isCollection flag is
 * set from each detail response and flipped only after a favorite request succeeds. The
 * isLoadTemplate flag blocks overlapping template loads until the current one ends, fails, or the
 * view is dropped.
 */
package com.jalvetec.business.template

import com.android.business.R
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteConverter
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.mvp.IBaseView
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.TemplateTools
import com.google.gson.GsonBuilder
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.UUID

class TemplateDetailPresenter(var view: TemplateDetailView) : BasePresenter() {
    var templateData: TemplateData? = null
    /**
     * True from the start of a template JSON load until its success, its failure or dropView.
     */
    private var isLoadTemplate = false
    /**
     * Mirrors the server's favorite state as last known: it is set on detail load and toggled only
     * after a successful favorite request.
     */
    private var isCollection = false

    interface TemplateDetailView : IBaseView {
        fun loadTemplateDataJson()
        fun updateCollectionBtnState(isCollection: Boolean, templateData: TemplateData)
        fun showLoadingView()
        fun showContentView()
        fun hideLoadingView()
        fun showLoadTemplateFailed()
    }

    fun loadTemplateData(id: String) {
        view.showLoadingView()
        val disposable = RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.ElementApi::class.java)
                .getSinleElementById(hashMapOf("type" to "8", "id" to id))
                .compose(provideTransformer())
                .subscribe(Consumer {
                    templateData = it
                    view.showContentView()
                    // Taken from the loaded data so that the first collection() call toggles from
                    // the server's state.
                    isCollection = templateData!!.f != null
                }, Consumer {
                    view.hideLoadingView()
                    view.showLoadTemplateFailed()
                    Logger.d("$it")
                })
        addDisposable(disposable)
    }

    fun collection() {
        // Returns without any request, toast or event when no detail has been loaded yet.
        val templateData = templateData ?: return
        eventU("template_click_collect")
        view.showLoadingDialog()
        // The third argument is 1 when the template is currently favorited and null otherwise, so
        // the same call both adds and removes the favorite.
        RetrofitMgr.commonRetrofit.create(JalveTecApi.CreativeApi::class.java).favoritesMaterial(8, templateData.id, if (isCollection) 1 else null)
                .compose(provideTransformer())
                .subscribe(Consumer {
                    view.hideLoadingDialog()
                    // The flip happens only here, so the counter and button follow confirmed
                    // server changes. For example, a count of 5 while not favorited becomes 6 and
                    // the button shows favorited.
                    isCollection = !isCollection
                    if (isCollection) {
                        templateData.timesOfFavorite++
                    } else {
                        templateData.timesOfFavorite--
                    }
                    view.updateCollectionBtnState(isCollection, templateData)
                    val toast = if (isCollection) "Adding to favorites"
                    else "Removing from favorites"
                    ToastUtils.show("$toast success")
                }, Consumer {
                    // isCollection 仍是请求前的状态: 已收藏时本次操作是取消收藏
                    val toast = if (isCollection) "Removing from favorites"
                    else "Adding to favorites"
                    ToastUtils.show("$toast failed")
                    view.hideLoadingDialog()
                    it.printStackTrace()
                })
    }

    /**
     * Reports a browse of the template to the server; the result is only logged, so failures never
     * affect template loading.
     */
    private fun recordTemplateBrowser(id: String) {
        RetrofitMgr.commonRetrofit.create(JalveTecApi.CommonApi::class.java).recordBrowser(id, 8)
                .buildScheduler()
                .subscribe(Consumer {
                    Logger.t(TAG).d("记录成功 ", it.code)
                }, Consumer {
                    Logger.t(TAG).d("记录失败 => %s", it.localizedMessage)
                })
    }

    fun loadTemplateDataJson() {
        // Drops taps that come too fast, before any state changes.
        if (mTooFastChecker.isTooFast()) {
            return
        }
        if (isLoadTemplate){
            return
        }
        // With no loaded templateData nothing happens.
        templateData?.let {
            isLoadTemplate = true
            eventU("template_click_use")
            recordTemplateBrowser(it.id)
            view.showLoadingDialog(getS(R.string.template_loading))
            val id = it.id
            val disposable = RetrofitMgr.jalvetecRetrofit.create(JalveTecApi.ElementApi::class.java)
                    .getTemplateData(id)
                    .flatMap {
                        // Sprite values need the custom SpriteConverter, and special float values
                        // such as NaN are allowed in the data.
                        val templateModel = GsonBuilder()
                                .registerTypeAdapter(Sprite::class.java, SpriteConverter())
                                .serializeSpecialFloatingPointValues()
                                .create()
                                .fromJson(it.data, TemplateModel::class.java)
                        templateModel?.let { model ->
                            //下载模板用到的文件
                            TemplateTools.downloadFiles(model)
                            //取目标分辨率, 与模板不一致时转换
                            val res = SceneEntitySetMgr.getResolution(model.optimized)
                            // The conversion runs only on a mismatch. For example, a 720x1280
                            // template with a 1080x1920 target resolution gets
                            // conversionModel(1080, 1920), while a matching size is left as is.
                            if (res.width != model.resolution.width || res.height != model.resolution.height) {
                                model.conversionModel(res.width, res.height)
                            }
                            model.prepareTemplate()
                        }
                        Observable.just(templateModel)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        view.hideLoadingDialog()
                        // Falls back to style 0 when the template has no style.
                        val styleId = templateData!!.templateStyle?.styleId ?: 0
                        // Each use gets a fresh random id, so two loads of the same template give
                        // distinct models.
                        it.id = UUID.randomUUID().toString()
                        SceneEntitySetMgr.setTemplateData(it, styleId, true)
                        // Cleared before notifying the view, so a new load can start from within
                        // that callback.
                        isLoadTemplate = false
                        view.loadTemplateDataJson()
                    },
                    Consumer {
                        // Cleared on failure too, so the user can retry.
                        isLoadTemplate = false
                        view.hideLoadingDialog()
                        ToastUtils.show(R.string.template_load_failure)
                        it.printStackTrace()
                    })
            addDisposable(disposable)
        }
    }

    /**
     * Resetting the flag lets a reattached view start a load even if one was cut off.
     */
    override fun dropView() {
        super.dropView()
        isLoadTemplate = false
    }
}
