/*
 * Builds local cache paths for remote URLs and record ids, and deletes cached files from the
 * folders in StorageConstants.cacheClearAllow. The URL helpers name a file with MD5Tools.convert16
 * of the URL plus the text after its last dot, and return "" for null or empty input. Cleanup
 * either clears every allowed folder, or deletes on an io thread the files that no entry of a used
 * list matches.
 */
package com.jalvetec.laihuabase.cache

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.security.MD5Tools
import com.jalvetec.laihuabase.constants.StorageConstants
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.File

object CacheMgr{

    val TAG = javaClass.simpleName
    fun getFileLocalFilePath(url: String?): String {
        if (url.isNullOrEmpty()) return ""
        //获取本地缓存路径
        val suffixs = url.trim().split(Regex("\\."))
        return StorageConstants.FILE_CACHE_PATH + File.separator + MD5Tools.convert16(url)+"."+suffixs[suffixs.size-1]
    }
    fun getFileLocalId(url: String?): String {
        if (url.isNullOrEmpty()) return ""
        //获取本地缓存的文件名
        val suffixs = url.trim().split(Regex("\\."))
        return MD5Tools.convert16(url)+"."+suffixs[suffixs.size-1]
    }
    fun getAudioFilePath(url: String?):String{
        if (url.isNullOrEmpty()) return ""
        // Paths already under MAIN_PATH are returned unchanged.
        if (url.startsWith(StorageConstants.MAIN_PATH)) return url
        //获取本地缓存路径
        val suffixs = url.trim().split(Regex("\\."))
        // Joined with no File.separator, unlike getFileLocalFilePath.
        return StorageConstants.AUDIO_CACHE_PATH+MD5Tools.convert16(url)+"."+suffixs[suffixs.size-1]
    }

    fun getRecordFileAbsolutePath(uuid:String):String {
        // Record files are dir + convert16(uuid) + ".wav".
        return getRecordFileDir() + getRecordFileName(uuid) + ".wav"
    }

    fun getRecordFileDir():String {
        return StorageConstants.RECORD_CACHE_PATH
    }

    fun getRecordTempFileDir():String {
        return StorageConstants.RECORD_TEMP_CACHE_PATH
    }

    fun getRecordFileName(uuid:String):String {
        return MD5Tools.convert16(uuid)
    }

    /**
     * 清理资源缓存
     */
    fun clearRerourceCache(useIdList:ArrayList<String>) {
        // Clears every folder in cacheClearAllow through FileTools.clearFolder.
        StorageConstants.cacheClearAllow.forEach {
            FileTools.clearFolder(it)
        }
    }

    fun getPosterPath(id:String):String {
        return StorageConstants.POSTER_CACHE_PATH + id +".png"
    }

    /**
     * 自动清理未被使用的存在的资源文件
     */
    fun autoCleanNotUseRes(used:ArrayList<String>) {
        // Runs inside Observable.create subscribed on Schedulers.io, so the caller returns at once
        // and nothing is emitted.
        Observable.create<Any> {
            StorageConstants.cacheClearAllow.forEach {
                val folder = File(it)
                if (folder.isDirectory()) {
                    val list = folder.list()
                    // An empty folder is deleted, and the loop below then does nothing.
                    if (list.size == 0) {//空文件夹，直接删除
                        folder.delete()
                    }
                    for (i in list.indices) {
                        val cacheFile = File(folder, list[i])
                        Logger.t(TAG).d("获取缓存 => %s", cacheFile.absolutePath)
                        // Only files directly in the folder are checked; subfolders are skipped.
                        if (!cacheFile.isDirectory()) {
                            // A file is kept if its absolute path ends with any used entry, so
                            // "ab.mp3" keeps ".../ab.mp3"; an empty list deletes every file.
                            val canDelete = used.none {
                                cacheFile.absolutePath.endsWith(it)
                            }
                            if (canDelete) {
                                Logger.t(TAG).d("资源%s没有被任何草稿使用",cacheFile.absolutePath)
                                var result = cacheFile.delete()
                                // A failed delete is only logged.
                                if (!result) {
                                    Logger.t(TAG).e(String.format("删除文件失败:%s/%s", folder, list[i]))
                                }
                            }
                        }
                    }
                }
            }
        }.subscribeOn(Schedulers.io()).subscribe()
    }

}
