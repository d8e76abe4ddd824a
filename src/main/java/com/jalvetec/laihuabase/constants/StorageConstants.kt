/*
 * Builds absolute paths under the app's external-storage folder and creates their directories when
 * needed. The companion's init creates the shared top-level folders once, the first time the
 * companion is used, so the path getters can rely on that base existing. The per-work getters
 * place files under works/<workId>/ and mostly call mkdirs before returning. Callers therefore get
 * a path whose parent folder exists, though the file itself may not exist yet. The two cache
 * arrays split folders whose contents may be cleared from folders that must survive a clear.
 */
package com.jalvetec.laihuabase.constants

import android.os.Environment

import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.framework.utils.security.MD5Tools

import java.io.File

class StorageConstants {
    companion object {
        val WORK_DATA_PATH_STUFFIX = "data"
        val WORK_VIDEO_PATH_STUFFIX = "video"
        val WORK_AUDIO_PATH_STUFFIX = "audio"
        val WORK_TEMP_PATH_STUFFIX = "temp"

        /**
         * Every other path is concatenated from this base, so changing it moves all storage
         * folders.
         */
        val MAIN_PATH =
            Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.jalvetec.smartoon"
        val MAIN_CACHE_PATH = MAIN_PATH + "/cache"
        val MAIN_RESOURCE_PATH = MAIN_PATH + "/resource"
        val IMAGE_CACHE_PATH = MAIN_RESOURCE_PATH + "/image"
        val GIF = MAIN_RESOURCE_PATH + "/gif"
        val POSTER_CACHE_PATH = "/" + IMAGE_CACHE_PATH + "/poster/"
        val VIDEO_CACHE_PATH = MAIN_RESOURCE_PATH + "/video"
        val AUDIO_CACHE_PATH = MAIN_RESOURCE_PATH + "/audio/"
        val FILE_CACHE_PATH = MAIN_RESOURCE_PATH + "/file"
        val RECORD_CACHE_PATH = MAIN_RESOURCE_PATH + "/record/wav/"
        val RECORD_TEMP_CACHE_PATH = MAIN_RESOURCE_PATH + "/record/pcm/"
        val EXPORT_PATH = MAIN_PATH + "/export"
        val WORK_MAIN_PATH = MAIN_PATH + "/works"

        /**
         * mkdir creates one level only, so parents must come first in this array.
         * MAIN_RESOURCE_PATH is listed before its children so they can be created on a fresh
         * install.
         */
        init {
            val dirs = arrayOf(
                MAIN_PATH, MAIN_CACHE_PATH, MAIN_RESOURCE_PATH, IMAGE_CACHE_PATH,
                VIDEO_CACHE_PATH, AUDIO_CACHE_PATH, FILE_CACHE_PATH, EXPORT_PATH, WORK_MAIN_PATH
            )
            for (path in dirs) {
                val dir = File(path)
                if (!dir.exists()) {
                    dir.mkdir()
                }
            }
        }

        /**
         * Creates the work folder with mkdirs and writes a .nomedia marker into it. It returns the
         * path only if the folder exists afterwards, and otherwise returns null.
         */
        fun getWorkMainPath(workId: String): String? {
            val file = File(String.format("%s/%s", WORK_MAIN_PATH, workId))
            if (!file.exists()) file.mkdirs()
            FileTools.instance.makeNomediaFile("$WORK_MAIN_PATH/$workId/")
            return if (file.exists()) String.format("%s/%s", WORK_MAIN_PATH, workId) else null
        }

        fun getWorkTempPath(workId: String): String {
            // Nests temp inside the folder returned by getWorkMainPath, so works/abc becomes
            // works/abc/temp.
            val path = String.format("%s/%s", getWorkMainPath(workId), "temp")
            val file = File(path)
            if (!file.exists()) file.mkdirs()
            return path
        }

        fun getWorkVideoPath(workId: String): String {
            // Only the video folder is created here; the returned out.mp4 path may not exist yet.
            val path = String.format("%s/%s/%s", WORK_MAIN_PATH, workId, WORK_VIDEO_PATH_STUFFIX)
            val file = File(path)
            if (!file.exists()) file.mkdirs()
            return String.format("%s/out.mp4", path)
        }

        fun getWorkVideoCoverPath(workId: String): String {
            val path = String.format("%s/%s/%s", WORK_MAIN_PATH, workId, WORK_VIDEO_PATH_STUFFIX)
            val file = File(path)
            if (!file.exists()) file.mkdirs()
            return String.format("%s/cover.jpeg", path)
        }

        fun getWorkAudioPath(workId: String): String {
            val path = String.format("%s/%s/%s", WORK_MAIN_PATH, workId, WORK_AUDIO_PATH_STUFFIX)
            val file = File(path)
            if (!file.exists()) file.mkdirs()
            return String.format("%s/out.aac", path)
        }

        fun getWorkDataPath(workId: String): String {
            // Unlike the file getters, this returns a folder path that ends in a slash.
            val path = String.format("%s/%s/%s/", WORK_MAIN_PATH, workId, WORK_DATA_PATH_STUFFIX)
            val file = File(path)
            if (!file.exists()) file.mkdirs()
            return path
        }

        fun getWorkDraftCoverPath(workId: String, isAutoSave: Boolean = false): String {
            // Creates nothing. Auto-saves share the fixed name auto.jpeg, so each auto-save
            // overwrites the last one, while other drafts use MD5Tools.convert16 of the work id.
            return String.format(
                "%s/%s/%s",
                WORK_MAIN_PATH,
                workId,
                if (isAutoSave) "auto.jpeg" else "${MD5Tools.convert16(workId)}.jpeg"
            )
        }

        fun getWorksFramesRenderTempFolder(worksId: String): String {
            // The order is works/temp/<worksId>/, so render frames sit outside each work's own
            // folder.
            val path = String.format("%s/%s/%s/", WORK_MAIN_PATH, WORK_TEMP_PATH_STUFFIX, worksId)
            val file = File(path)
            if (!file.exists()) file.mkdirs()
            return path
        }

        /**
         * The getter builds a fresh array on each access, so callers cannot change the shared
         * list.
         */
        val cacheClearAllow: Array<String>
            get() = arrayOf(
                MAIN_CACHE_PATH,
                IMAGE_CACHE_PATH,
                AUDIO_CACHE_PATH,
                FILE_CACHE_PATH,
                VIDEO_CACHE_PATH,
                RECORD_CACHE_PATH,
                RECORD_TEMP_CACHE_PATH
            )

        val cacheClearDeny: Array<String>
            get() = arrayOf(MAIN_PATH, MAIN_RESOURCE_PATH, EXPORT_PATH, WORK_MAIN_PATH)

        // 保存apk安装包的文件夹
        fun getApkCacheDir(): String {
            // Only builds the path; the apk folder is not created here.
            return String.format("%s/%s", FILE_CACHE_PATH, "apk")
        }
    }
}
