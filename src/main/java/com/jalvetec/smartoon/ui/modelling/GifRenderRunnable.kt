/*
 * Renders three action animations (SAY_HELLO, ARROGANT, ENCOURAGE) for one modelling setup and
 * uploads each one. It then saves the setup as JSON, uploads that file, and sends all the returned
 * filenames to the face sync endpoint. All three renders are set up before any frame is drawn, so
 * the total frame count is known in advance and progress runs across them as one fraction. Each
 * upload is a blocking Retrofit call made right after its render finishes. The listener gets
 * onStart, then one onRendering per frame, then onStop.
 */
package com.jalvetec.smartoon.ui.modelling

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.jalvetec.business.data.UploadData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.render.gif.GifRender
import com.jalvetec.laihuabase.render.gif.RenderListener
import com.jalvetec.laihuabase.render.gif.data.Action
import com.jalvetec.smartoon.ui.modelling.data.ModellingModule
import com.jalvetec.smartoon.utils.UploadFileRequestBody
import com.jalvetec.smartoon.utils.getFileMediaType
import com.orhanobut.logger.Logger

import java.io.File
import java.io.IOException

import okhttp3.MultipartBody
import okhttp3.RequestBody

class GifRenderRunnable(val ctx: Context, val mode: ModellingModule, val listener: RenderListener?) : Runnable {

    /**
     * currentFrame counts frames across all three renders, not per render. Together with
     * totalFrameCount it gives the progress fraction.
     */
    private var currentFrame = 0
    private var totalFrameCount = 0
    private var isUploadFinish = false

    override fun run() {
        listener?.onStart()
        val sayHelloRender = generateRender(Action.SAY_HELLO)
        val sayHelloFrames = sayHelloRender.frameCount
        val arrogantRender = generateRender(Action.ARROGANT)
        val arrogantFrames = arrogantRender.frameCount
        val encourageRender = generateRender(Action.ENCOURAGE)
        val encourageFrames = encourageRender.frameCount
        // This is set before any rendering so that every onRendering value shares one denominator.
        // For example, renders of 10, 20 and 30 frames give a total of 60.
        totalFrameCount = sayHelloFrames.plus(arrogantFrames).plus(encourageFrames)
        renderFrame(sayHelloFrames, sayHelloRender)
        val helloUpload = uplpadFile(sayHelloRender.filePath)
        renderFrame(arrogantFrames, arrogantRender)
        val arrogantUpload = uplpadFile(arrogantRender.filePath)
        renderFrame(encourageFrames, encourageRender)
        val encourageUpload = uplpadFile(encourageRender.filePath)
        val gson = Gson()
        val modellingJson = gson.toJson(mode)
        // The folder is created if it is missing, so saveToFile has somewhere to write. Every run
        // writes modelling.json to the same path.
        val jsonPath = StorageConstants.GIF + File.separator
        if(!File(jsonPath).exists()){
            File(jsonPath).mkdirs()
        }
        val modellingFile = jsonPath + "modelling.json"
        Logger.t("GifRenderRunnable").json(modellingJson)
        FileTools.saveToFile(modellingJson, modellingFile)
        val modellingUpload = uplpadFile(modellingFile)
        // This is false if any of the four uploads returns null or a result with a null filename.
        val uploadsOk = listOf(helloUpload, arrogantUpload, encourageUpload, modellingUpload).all { it?.data?.filename != null }
        val map = HashMap<String,String>()
        // The sync only runs when every upload has returned a filename.
        map["url"] = modellingUpload?.data?.filename.toString()
        val gifUrl = JsonObject()
        // Each key holds the filename returned by its upload.
        gifUrl.addProperty("打招呼",helloUpload?.data?.filename)
        gifUrl.addProperty("得瑟",arrogantUpload?.data?.filename)
        gifUrl.addProperty("加油",encourageUpload?.data?.filename)
        map["gifUrl"] = gifUrl.toString()
        if (uploadsOk) try {
            // The call is blocking. Only IOException is caught and logged, and the response is not
            // read.
            RetrofitMgr.commonRetrofit.create(JalveTecApi.ModellingApi::class.java).userFace(map).execute()
        } catch (e: IOException) {
            Logger.t("GifRenderRunnable").e(e, "sync failed")
        }
        // onStop is called whether or not the sync call succeeds, so the listener always gets a
        // final callback.
        listener?.onStop()
    }

    /**
     * Draws frames 0 until frameCount in order, then releases the render, so each render is used
     * for a single pass here.
     */
    private fun renderFrame(frameCount:Int, render: GifRender) {
        for(i in 0 until frameCount){
            render.render(i)
            currentFrame++
            listener?.onRendering(1f.times(currentFrame).div(totalFrameCount))
        }
        render.release()
    }

    /**
     * setUp is called here, so run gets back a render that is ready for reading frameCount and
     * drawing.
     */
    private fun generateRender(action:Action):GifRender{
        val render = GifRender(ctx, mode, action)
        render.setUp()
        return render
    }

    /**
     * Makes up to 3 tries and stops at the first successful body. It returns null if all three
     * fail. An I/O exception thrown by execute() counts as a failed try.
     */
    private fun uplpadFile(filePath:String):ResultData<UploadData>?{
        var uploadResult:ResultData<UploadData>? = null
        //上传操作
        var count = 3
        while(count > 0 && uploadResult == null){
            val file = File(filePath)
            // The file and the request body are built anew on every try, so each retry sends a
            // fresh body for the whole file.
            val progressFileRequestBody: RequestBody = RequestBody.create(getFileMediaType(file.name), file)
            // The progress callback ignores its values, so this wrapper reports nothing while the
            // upload runs.
            val uploadBody = UploadFileRequestBody(progressFileRequestBody) { progress, speed -> }
            val part = MultipartBody.Part.createFormData("filename", file.name, uploadBody)
            val api = RetrofitMgr.commonRetrofit.create(JalveTecApi.CommonApi::class.java)
            val execute = try {
                api.uploadFileSync(part).execute()
            } catch (e: IOException) {
                null
            }
            val syncBody = execute?.body()
            // A missing body, or a body that fails isSuccess, leaves uploadResult null, so the
            // loop tries again while count is above zero.
            if(syncBody != null && syncBody.isSuccess()){
                uploadResult = syncBody
            }
            count--
        }
        // This is logged even when all tries failed, in which case the filename prints as null.
        Logger.d("上传成功,图片地址为${uploadResult?.data?.filename}")
        return uploadResult
    }

}
