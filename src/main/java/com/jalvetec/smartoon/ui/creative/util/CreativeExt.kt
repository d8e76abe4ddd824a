/*
 * Glue for the creative editor's material panel: it picks the tab fragment for a material
 * category, builds the query for a page of materials, sends favourite and unfavourite requests,
 * copies a picked image into the local cache, and re-tags a chosen material before posting it as a
 * typed RxBus event. The request helpers share the current scene state from SceneEntitySetMgr,
 * read at call time. Results come back through the succeed and failed lambdas the caller passes
 * in, and the caller owns the returned Disposable.
 */
package com.jalvetec.smartoon.ui.creative.util

import android.content.Intent
import android.util.Log
import android.util.SparseArray
import androidx.fragment.app.Fragment
import com.jalvetec.business.data.CodeData
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.rxevent.ArtTextEvent
import com.jalvetec.business.data.rxevent.BackgroundEvent
import com.jalvetec.business.data.rxevent.BaseElementEvent
import com.jalvetec.business.data.rxevent.GifEvent
import com.jalvetec.business.data.rxevent.ModellingEvent
import com.jalvetec.business.data.rxevent.PersonEvent
import com.jalvetec.business.data.rxevent.PhotoFrameEvent
import com.jalvetec.business.data.rxevent.PictureEvent
import com.jalvetec.business.data.rxevent.PropEvent
import com.jalvetec.business.data.rxevent.ShapeEvent
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.data.api.ApiObserver
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.toastS
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.MaterialCategoryModel
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.smartoon.ui.creative.background.BackgroundElementFragment
import com.jalvetec.smartoon.ui.creative.collect.CollectElementFragment
import com.jalvetec.smartoon.ui.creative.edit.IEditCallback
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import com.jalvetec.smartoon.ui.creative.fragment.UpLoadFragment
import com.jalvetec.smartoon.ui.creative.gif.GifElementFragment
import com.jalvetec.smartoon.ui.creative.person.PersonElementFragment
import com.jalvetec.smartoon.ui.creative.photoframe.PhotoFrameElementFragment
import com.jalvetec.smartoon.ui.creative.picture.PictureElementFragment
import com.jalvetec.smartoon.ui.creative.prop.PropElementFragment
import com.jalvetec.smartoon.ui.creative.shape.ShapeElementFragment
import com.jalvetec.smartoon.ui.creative.text.TextElementFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.ResourceObserver
import io.reactivex.schedulers.Schedulers
import java.io.File

const val ELEMENT_LIST_DIVIDER = 7f

/**
 * Compares the category's display text with each ElementFileType tabName in order, and the first
 * match wins. Any text that matches none of them gets a CollectElementFragment. Every branch binds
 * the same callback and passes the model's fileType unchanged.
 */
fun CreativeFragment.getTabFragment(model: MaterialCategoryModel, editCallback: CreativeFragment.EditCallback): Fragment {
    val callback: IEditCallback = editCallback
    return when(model.text) {
        ValueOf.ElementFileType.BACKGROUND_IMG.tabName ->  BackgroundElementFragment().bindCreativeView(callback).setFileType(model.fileType)
        ValueOf.ElementFileType.PERSON_LOTTIE.tabName ->  PersonElementFragment().bindCreativeView(callback).setFileType(model.fileType)
        ValueOf.ElementFileType.TEXT_IMG.tabName ->   TextElementFragment().bindCreativeView(callback).setFileType(model.fileType)
        ValueOf.ElementFileType.PHOTO_FRAME_SVG.tabName ->  PhotoFrameElementFragment().bindCreativeView(callback).setFileType(model.fileType)
        ValueOf.ElementFileType.GIF.tabName ->  GifElementFragment().bindCreativeView(callback).setFileType(model.fileType)
        ValueOf.ElementFileType.PICTURE.tabName ->  PictureElementFragment().bindCreativeView(callback).setFileType(model.fileType)
        ValueOf.ElementFileType.PROP_IMG.tabName ->  PropElementFragment().bindCreativeView(callback).setFileType(model.fileType)
        ValueOf.ElementFileType.SHAPE_IMAGE.tabName ->  ShapeElementFragment().bindCreativeView(callback).setFileType(model.fileType)
        ValueOf.ElementFileType.IMAGE_IMAGE.tabName ->  UpLoadFragment().bindCreativeView(callback).setFileType(model.fileType)
        else -> CollectElementFragment().bindCreativeView(callback).setFileType(model.fileType)
    }
}

/**
 * Built on first access and then reused. It maps a numeric material type to the event class that
 * carries it. Background image and background video share BackgroundEvent. SparseArray.get returns
 * null for types with no entry, such as PHOTO_FRAME_SVG or GIF.
 */
private val collectEvents: SparseArray<Class<out BaseElementEvent>> by lazy {
    SparseArray<Class<out BaseElementEvent>>().apply {
        put(ValueOf.ElementFileType.BACKGROUND_IMG.materialType, BackgroundEvent::class.java)
        put(ValueOf.ElementFileType.BACKGROUND_VIDEO.materialType, BackgroundEvent::class.java)
        put(ValueOf.ElementFileType.PERSON_LOTTIE.materialType, PersonEvent::class.java)
        put(ValueOf.ElementFileType.PROP_IMG.materialType, PropEvent::class.java)
        put(ValueOf.ElementFileType.SHAPE_IMAGE.materialType, ShapeEvent::class.java)
        put(ValueOf.ElementFileType.TEXT_IMG.materialType, ArtTextEvent::class.java)
    }
}

/**
 * Default arguments are evaluated on each call, so styleId follows the current
 * SceneEntitySetMgr.styleId unless it is passed in. For example, baseMaterialParamMap(3) on a
 * vertical scene adds style equal to the current style, type 3 and direction 2 to the
 * baseLoadParam(20, 1) map. A non-vertical scene gets direction 1.
 */
fun baseMaterialParamMap(type: Int, numOfPage: Int = 20, pIndex: Int = 1, styleId: Int = SceneEntitySetMgr.styleId) = baseLoadParam(numOfPage, pIndex).apply {
    put("style", styleId)
    put("type", type)
    put("direction", if (SceneEntitySetMgr.isVertical()) 2 else 1)
}


/**
 * Only the defaults are used, so this always asks for page 1 with 20 items for the current style
 * and orientation. Paging needs baseMaterialParamMap to be called directly.
 */
fun materialApi(type:Int): DataBuilder<ResultData<ArrayList<TemplateData>>> {
    return RetrofitMgr
        .commonRetrofit
        .create(JalveTecApi.ElementApi::class.java)
        .getCommonElement(baseMaterialParamMap(type))
        .setCheckEmpty(true)
}

/**
 * The third argument is 1 when cancelling a favourite and null when adding one, so one endpoint
 * serves both actions.
 */
fun collectionRequest(type : Int, id: String, isCancelCollection: Boolean, succeed: ()->Unit, failed: (Throwable)->Unit): Disposable {
   return RetrofitMgr.commonRetrofit
       .create(JalveTecApi.CreativeApi::class.java)
       .favoritesMaterial(type, id, if(isCancelCollection) 1 else null)
       .schedule()
       .subscribeWith(object: ApiObserver<CodeData>() {
           override fun onLoadSucceed(t: CodeData) {
               // A delivered response counts as success only with code 200. Any other code reaches
               // failed as a plain Throwable("failed"), so the caller cannot tell it apart from
               // other server refusals.
               if (t.code == 200) {
                   succeed()
               } else {
                   failed(Throwable("failed"))
               }
           }
           override fun onLoadFailed(e: Throwable) {
               // interceptError runs before the caller's failed lambda, so its handling comes
               // first on every transport error.
               interceptError()
               failed(e)
           }
       })
}

/**
 * Returns null in two cases: when data is null, after failed has been called synchronously, and
 * when the first item has no path, where neither callback runs. Callers must handle both the null
 * return and a callback that may never fire.
 */
fun uploadHandleData(data: Intent?, succeed: (String)->Unit = {}, failed: (Throwable) -> Unit = {}): Disposable? {
    if (data == null) {
        failed(IllegalArgumentException("uploadHandleData data不能为空"))
    } else {
        //处理返回的图片
        val imgList = PictureSelector.obtainMultipleResult(data)
        // Only the first selected item is handled, and any further selections are ignored.
        val filePath = imgList[0].availablePath
        if (null != filePath) {
           // The cache lookup and the copy run on the io scheduler, and succeed or failed is
           // delivered on the main thread.
           return Observable.fromCallable {
                Log.d("uploadHandleData", "filepath : " + filePath)
                val fileName = CacheMgr.getFileLocalFilePath(filePath)
                Log.d("uploadHandleData", "cache file path : " + fileName)
                // The copy is skipped only for an mp4 that already exists at the cache path. Every
                // other file, including images already cached, is copied again on each call.
                if (!fileName.endsWith("mp4") || !File(fileName).exists()) {
                    //拷贝文件到本地
                    FileTools.copyFile(filePath, fileName)
                }
                // The value emitted is the original picker path, not the cache path computed
                // above, so succeed receives the source location.
                filePath
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : ResourceObserver<String>() {
                    override fun onNext(t: String) {
                        succeed(t)
                    }
                    override fun onError(e: Throwable) {
                        Log.d("uploadHandleData", "exception " + e.toString())
                        failed(e)
                    }
                    override fun onComplete() {
                    }
                })

        }
    }
    return null
}

/**
 * @param type 素材类型，按类型发送对应的Event
 */
fun handleElementPost(type: String, data: TemplateData) {
    // A string that is not a number becomes -11, which matches no branch below and ends in the
    // unknown-type toast.
    val materialType = LhStringUtils.parseInt(type, -11)
    when (materialType) {
        // Both background kinds post a BackgroundEvent, and the fileType written here is the only
        // way subscribers can tell image from video.
        ValueOf.ElementFileType.BACKGROUND_IMG.materialType, ValueOf.ElementFileType.BACKGROUND_VIDEO.materialType -> {
            val fileType = if (materialType == ValueOf.ElementFileType.BACKGROUND_IMG.materialType)
                ValueOf.ElementFileType.BACKGROUND_IMG.type
            else
                ValueOf.ElementFileType.BACKGROUND_VIDEO.type
            // data is changed in place before posting, so subscribers and anyone else holding this
            // TemplateData see the new fileType.
            data.fileType = fileType
            RxBus.getDefault().post(BackgroundEvent(data))
        }
        ValueOf.ElementFileType.PERSON_LOTTIE.materialType -> {
            val fileType = ValueOf.ElementFileType.PERSON_LOTTIE.type
            data.fileType = fileType
            RxBus.getDefault().post(PersonEvent(data))
        }
        ValueOf.ElementFileType.PROP_IMG.materialType -> {
            val fileType = ValueOf.ElementFileType.PROP_IMG.type
            data.fileType = fileType
            RxBus.getDefault().post(PropEvent(data))
        }
        ValueOf.ElementFileType.SHAPE_IMAGE.materialType -> {
            val fileType = ValueOf.ElementFileType.SHAPE_IMAGE.type
            data.fileType = fileType
            RxBus.getDefault().post(ShapeEvent(data))
        }
        ValueOf.ElementFileType.TEXT_IMG.materialType -> {
            val fileType = ValueOf.ElementFileType.TEXT_IMG.type
            data.fileType = fileType
            RxBus.getDefault().post(ArtTextEvent(data))
        }
        ValueOf.ElementFileType.PHOTO_FRAME_SVG.materialType -> {
            val fileType = ValueOf.ElementFileType.PHOTO_FRAME_SVG.type
            data.fileType = fileType
            RxBus.getDefault().post(PhotoFrameEvent(data))
        }
        ValueOf.ElementFileType.GIF.materialType -> {
            // The GIF, PICTURE and MODELLING branches set fileType inline in the same way as the
            // branches above, then post their own event type.
            data.fileType = ValueOf.ElementFileType.GIF.type
            RxBus.getDefault().post(GifEvent(data))
        }
        ValueOf.ElementFileType.PICTURE.materialType -> {
            data.fileType = ValueOf.ElementFileType.PICTURE.type
            RxBus.getDefault().post(PictureEvent(data))
        }
        ValueOf.ElementFileType.MODELLING.materialType -> {
            data.fileType = ValueOf.ElementFileType.MODELLING.type
            RxBus.getDefault().post(ModellingEvent(data))
        }
        else -> toastS("未知的元素类型")
    }
}
