/*
 * Refreshes the user's face files in the GIF storage directory using blocking network calls, so it
 * belongs on a background thread. run fetches the face record; if that fails it only clears the
 * directory. Otherwise it empties and recreates the directory, downloads the modelling JSON, then
 * reads gifUrl as a JSON object whose known keys map to action GIFs. Each GIF is downloaded as
 * action<index>.gif and then savePicture turns it into action<index>.png, so the download must
 * come first.
 */
package com.jalvetec.business.mine

import android.graphics.Bitmap
import com.google.gson.stream.JsonReader
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.utils.getRealUrl
import java.io.File
import java.io.StringReader
import okhttp3.OkHttpClient
import okhttp3.Request
import pl.droidsonroids.gif.GifDecoder
import pl.droidsonroids.gif.InputSource

/**
 * 下载用户蒙皮数据（modelling.json 与动作 gif），并为每个动作生成 png 图片
 */
class MineInfoUpdateRunnable:Runnable{
    override fun run() {
        val resultData = RetrofitMgr.getCommonRetrofit().create(JalveTecApi.ModellingApi::class.java).getUserFaces().execute().body()
        // A null body, a failed result and null data are all treated as failure.
        if(resultData == null || !resultData.isSuccess() || resultData.data == null){
            //删除已下载蒙皮信息
            FileTools.deleteDir(StorageConstants.GIF + File.separator)
            return
        }
        val gifPath = StorageConstants.GIF + File.separator
        // The directory is emptied on success too, so each run starts from an empty folder before
        // mkdirs recreates it.
        FileTools.deleteDir(StorageConstants.GIF + File.separator)
        if(!File(gifPath).exists()){
            File(gifPath).mkdirs()
        }
        val modelFileName = gifPath+"modelling.json"
        //下载json到本地
        downLoadFile(resultData.data?.url,modelFileName)

        // gifUrl holds a JSON object string of action names to GIF URLs; beginObject throws if it
        // is not an object.
        val gifUrl = resultData.data!!.gifUrl
        val reader = StringReader(gifUrl)
        val jsonReader = JsonReader(reader)
        jsonReader.beginObject()
        while(jsonReader.hasNext()){
            val name = jsonReader.nextName()
            // Each recognized key fixes an index: the key at 155 writes action0.gif and
            // action0.png, and the others use 1 and 2. Unknown keys have their values skipped so
            // the reader stays in step.
            when(name){
                "得瑟"->{
                    downLoadFile(jsonReader.nextString(),gifPath+"action1.gif")
                    savePicture(gifPath,1)
                }
                "打招呼"->{
                    downLoadFile(jsonReader.nextString(),gifPath+"action0.gif")
                    savePicture(gifPath,0)

                }
                "加油"->{
                    downLoadFile(jsonReader.nextString(),gifPath+"action2.gif")
                    savePicture(gifPath,2)
                }
                else -> jsonReader.skipValue()
            }
        }
    }

    /**
     * Renders frame index 1 into an ARGB_8888 bitmap sized to the GIF and saves it beside the GIF.
     * It returns without writing if the GIF is missing. The bitmap and decoder are then recycled
     * to release their memory.
     */
    private fun savePicture(dirPath: String,index:Int) {
        val filePath = dirPath + "action${index}.gif"
        val pngPath = dirPath + "action${index}.png"
        if(!File(filePath).exists()) return
        val gif = GifDecoder(InputSource.FileSource(filePath))
        val bm = Bitmap.createBitmap(gif.width, gif.height, Bitmap.Config.ARGB_8888)
        gif.seekToFrame(1,bm)
        FileTools.saveToFile(bm, pngPath)
        bm.recycle()
        gif.recycle()
    }

    /**
     * Creates a new OkHttpClient per call and resolves the URL through getRealUrl. The body is
     * written to outFilePath only on a successful status; otherwise nothing is written and no
     * error is raised.
     */
    fun downLoadFile(url:String?,outFilePath:String){
        val client = OkHttpClient()
        val newCall = client.newCall(Request.Builder().url(getRealUrl(url)).build())
        val response = newCall.execute()
        if(response.isSuccessful){
            val body = response.body()
            val inputStream = body?.byteStream()
            inputStream?.let {
                FileTools.saveToFile(it,outFilePath)
            }
        }
    }
}
