package com.jalvetec.framework.utils.file

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import com.jalvetec.framework.utils.FkConstants
import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.orhanobut.logger.Logger
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.ResourceSingleObserver
import io.reactivex.schedulers.Schedulers
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

/**
 * Groups file helpers in two places: static-style functions in the companion object, and member
 * functions that can only be reached through the shared instance, because the constructor is
 * private.
 */
class FileTools {

    private constructor()

    companion object {
        // Logger tag used by every log call in this class, including those in the member
        // functions.
        private val tag = FileTools::class.java.simpleName

        // Entry name that deleteDir skips when recursing, compared without regard to case, so
        // "temp", "TEMP" and "Temp" are all kept.
        private const val OFFLINE_TEMP_FOLDER = "temp"

        // The only FileTools object. Callers reach deleteFileOrFolder, getFileList,
        // makeNomediaFile and the byte-array helpers through it.
        val instance: FileTools = FileTools()

        /**
         * 将 Res/raw 资源文件存储到指定路径
         * @param resId Res/raw 资源id
         * @param outPath 目标文件路径，例如: sdcard/lesson/lessonid/materialid.ext
         * @return 是否成功
         */
        fun copyRawToFolder(context: Context, resId: Int, outPath: String): Boolean {
            // The raw resource stream is handed to saveToFile, which closes it through use once
            // the copy finishes.
            val inputStream = context.resources.openRawResource(resId)
            return saveToFile(inputStream, outPath)
        }

        /**修改文件名**/
        fun rename(src: File?, dst: File?): Boolean {
            // A null on either side yields false before File.renameTo is tried, so the result is
            // false both for bad input and for a rename the file system refuses.
            return if (src == null || dst == null) {
                false
            } else src.renameTo(dst)
        }

        fun rename(src: String, dst: String): Boolean {
            // An empty source or target path is rejected before any File object is built.
            return if (FormatValidationTools.isEmpty(src)
                || FormatValidationTools.isEmpty(dst)
            ) false else rename(File(src), File(dst))
        }

        // Recursively deletes files under path. Subdirectories are cleared by calling this same
        // overload, so a directory with no entries is deleted itself. For example, clearing A that
        // holds only an empty B deletes B but leaves A.
        fun clearFolder(path: String) {
            if (FormatValidationTools.isEmpty(path)) {
                Logger.t(tag).e("clearFolder不接受空参数")
                return
            }
            val dir = File(path)
            // A missing path or a plain file is ignored silently, with no log entry.
            if (!dir.isDirectory) {
                return
            }
            val subs = dir.list()
            subs.let {
                // Only a directory that is already empty removes itself. A directory that had
                // entries keeps its own folder after its children are cleared.
                if (it.isEmpty()) {
                    dir.delete()
                }
                for (name in it) {
                    val file = File(dir, name)
                    if (file.isDirectory) {
                        Logger.t(tag).d(String.format("%s是文件夹", file.absolutePath))
                        // Recursion goes through the String overload, so an emptied subdirectory
                        // is deleted only if it was empty when the call began.
                        clearFolder(file.absolutePath)
                    } else {
                        // A failed delete is logged and the loop moves on, so one locked file does
                        // not stop the rest from being cleared.
                        val success = file.delete()
                        if (!success) {
                            Logger.t(tag).e(
                                String.format(
                                    "删除文件失败:%s/%s",
                                    dir,
                                    name
                                )
                            )
                        }
                    }
                }

            }
        }

        // File variant of clearFolder. It never deletes dir itself, but its subdirectories go
        // through the String overload and are removed when they are found empty.
        fun clearFolder(dir: File) {
            if (!dir.isDirectory) {
                return
            }
            val subs = dir.list()
            // The safe call skips the loop when File.list returns null, for example on an I/O
            // error.
            subs?.let {
                for (name in it) {
                    val file = File(dir, name)
                    if (file.isDirectory) {
                        clearFolder(file.absolutePath)
                    } else {
                        val success = file.delete()
                        if (!success) {
                            Logger.t(tag).e(
                                String.format(
                                    "删除文件失败:%s/%s",
                                    dir,
                                    name
                                )
                            )
                        }
                    }
                }
            }
        }

        fun copyFile(src: String, dst: String): Boolean {
            return if (FormatValidationTools.isEmpty(src) ||
                FormatValidationTools.isEmpty(dst)
            ) false else copyFile(File(src), File(dst))
        }

        // Copies one regular file. It returns false for a null or missing source, a null target,
        // or a directory on either side, and creates the target's parent folders first.
        fun copyFile(src: File?, dst: File?): Boolean {
            if (src == null || !src.exists()) {
                return false
            }
            if (dst == null) {
                return false
            }
            if (src.isDirectory || dst.isDirectory) {
                return false
            }
            val parentFile = dst.parentFile
            // Missing parent folders are created. If mkdirs fails the copy is abandoned, because
            // FileOutputStream could not open the target.
            if (!parentFile.exists()) {
                val success = parentFile.mkdirs()
                if (!success) {
                    return false
                }
            }
            try {
                // Copying a file onto itself would truncate it when FileOutputStream opens, so
                // identical absolute paths count as success with no I/O.
                if (src.absolutePath == dst.absolutePath) {
                    return true
                }
                // Both streams are closed by use even if copyTo throws. Any existing target
                // content is overwritten, not appended.
                FileInputStream(src).use { inputStream -> FileOutputStream(dst).use { os -> inputStream.copyTo(os) } }
                return true
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Reached only after an IOException has been printed.
            return false
        }

        fun deleteDir(dirPath: String): Boolean {
            return if (FormatValidationTools.isEmpty(dirPath)) false else deleteDir(File(dirPath))
        }

        // Deletes a file, or a directory tree depth-first. It returns false for null or missing
        // input, or when any part could not be removed.
        fun deleteDir(dir: File?): Boolean {
            if (dir == null) {
                return false
            }

            if (!dir.exists()) {
                return false
            }
            if (dir.isFile) {
                return dir.delete()
            } else if (dir.isDirectory) {
                // 递规的方式删除文件夹
                val files = dir.listFiles()
                var success = true
                // Each child is deleted by recursion. Children named like OFFLINE_TEMP_FOLDER are
                // left alone and do not count as failures.
                for (file in files) {
                    var flag = false
                    // 名为 temp 的文件或文件夹保留，不删除
                    if (LhStringUtils.equalsIgnoreCase(OFFLINE_TEMP_FOLDER, file.name)) {
                        flag = true
                    }
                    if (!flag) {
                        val temp = deleteDir(file)
                        if (!temp) {
                            success = false
                        }
                    }
                }
                // File.delete removes only an empty directory. A directory that keeps a temp entry
                // therefore stays, and this returns false even when every other child was removed.
                return success && dir.delete()// 删除文件夹本身
            }
            // Reached when the path exists but is neither a file nor a directory.
            return dir.delete()
        }

        // Alias for deleteDir, so the temp-keeping rule applies here too.
        fun delete(file: File): Boolean {
            return deleteDir(file)
        }

        fun delete(filePath: String): Boolean {
            return deleteDir(filePath)
        }

        /**
         * 将字符串以 UTF-8 写入文件
         * @param str
         * @param path
         * @return
         */
        fun saveToFile(str: String, path: String): Boolean {
            // An empty string is treated as nothing to write and returns false, so this cannot be
            // used to create an empty file.
            if (FormatValidationTools.isEmpty(str) || FormatValidationTools.isEmpty(path)) {
                return false
            }
            var success = true

            val outFile = File(path)
            if (outFile.isDirectory) {
                return false
            }
            if (!outFile.parentFile.exists()) {
                // The mkdirs result becomes the return value. A failed mkdirs still lets the write
                // be attempted.
                success = outFile.parentFile.mkdirs()
            }

            try {
                // Kotlin's toByteArray defaults to UTF-8. Opening FileOutputStream replaces any
                // earlier content.
                FileOutputStream(outFile).use { it.write(str.toByteArray()) }
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }

            return success
        }

        /**
         * 将输入流写入文件
         * @param input
         * @param path
         * @return
         */
        fun saveToFile(input: InputStream?, path: String): Boolean {
            if (input == null) {
                return false
            }
            if (FormatValidationTools.isEmpty(path)) {
                return false
            }
            val file = File(path)
            // A directory at the target path cannot be opened for writing, so it is rejected up
            // front.
            if (file.isDirectory) {
                return false
            }
            if (!file.parentFile.exists()) {
                if (!file.parentFile.mkdirs()) {
                    return false
                }
            }
            try {
                // createNewFile is only needed when the file is absent. An existing file is
                // overwritten by FileOutputStream.
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        return false
                    }
                }
                // use closes the caller's stream as well as the output, so the caller must not
                // read from input afterwards.
                input.use {
                    FileOutputStream(file).use { output ->
                        val bufferedInputStream = BufferedInputStream(it)
                        bufferedInputStream.copyTo(output)
                    }

                }
                return true
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return false
        }

        /**
         * 将输入流写入文件，写入失败时删除该文件
         * @param input
         * @param path
         * @param total 总量
         * @param progress (当前下载量，总量)
         * @return
         */
        fun saveToFile(input: InputStream?, path: String, total: Long, progress: (Float, Float) -> Unit): Boolean {
            // Same flow as the two-argument overload, but it reports progress per buffer and
            // deletes the partial file when an IOException occurs.
            if (input == null) {
                return false
            }
            if (FormatValidationTools.isEmpty(path)) {
                return false
            }
            val file = File(path)

            if (file.isDirectory) {
                return false
            }
            if (!file.parentFile.exists()) {
                if (!file.parentFile.mkdirs()) {
                    return false
                }
            }
            try {
                if (!file.exists()) {
                    if (!file.createNewFile()) {
                        return false
                    }
                }
                input.use {
                    FileOutputStream(file).use { fileOutputStream ->
                        BufferedInputStream(it).use { bufferedInputStream ->
                            var current = 0L
                            // Bytes are copied in 8 KB chunks. For a 20000-byte stream the writes
                            // are 8192, 8192 and 3616 bytes.
                            val buffer = ByteArray(8 * 1024)
                            var byteCount = bufferedInputStream.read(buffer)
                            // read returns -1 at end of stream. A read of 0 bytes still loops,
                            // writes nothing and reports the unchanged count.
                            while (byteCount >= 0) {
                                fileOutputStream.write(buffer, 0, byteCount)
                                current += byteCount
                                byteCount = bufferedInputStream.read(buffer)
                                // The callback runs after each write, using the running total and
                                // the caller-supplied total, both as Float. In the 20000-byte
                                // example it receives 8192, 16384 and then 20000, each paired with
                                // 20000. The total is not checked against the bytes actually read.
                                progress.invoke(current.toFloat(), total.toFloat())
                            }
                        }
                    }
                }

                return true
            } catch (e: IOException) {
                e.printStackTrace()
            }

            // delete goes through deleteDir, so a partial file named temp would be kept.
            delete(file)
            return false

        }

        /**
         * 根据文件绝对路径获取文件内容
         * @param filePath
         * @return
         *
         */
        @Throws(Exception::class)
        fun getStringFromFile(filePath: String?): String? {
            if (FormatValidationTools.isEmpty(filePath)) {
                return null
            }
            var rtnStr: String? = null
            val file = File(filePath)
            // Missing, unreadable or directory paths return null instead of throwing.
            if (!file.exists() || file.isDirectory || !file.canRead()) {
                return null
            }
            // The stream is closed here and again inside convertStreamToString through the reader.
            // Closing a FileInputStream twice is harmless.
            val fin = FileInputStream(file)
            rtnStr = convertStreamToString(fin)
            fin.close()
            return rtnStr
        }

        @Throws(Exception::class)
        private fun convertStreamToString(`is`: InputStream): String {
            // InputStreamReader uses the platform default charset, while saveToFile(String, ...)
            // writes UTF-8.
            val reader = BufferedReader(InputStreamReader(`is`))
            val sb = StringBuilder()
            var line: String?
            while (true) {
                line = reader.readLine()
                if (line != null) {
                    // Every line, including the last, gets "\n", and "\r\n" endings become "\n".
                    // File content "a\r\nb" comes back as "a\nb\n".
                    sb.append(line).append("\n")
                } else {
                    break
                }
            }
            reader.close()
            return sb.toString()
        }

        fun saveImageToGallery(context: Context, bmp: Bitmap, folder: String) {
            // Passes an empty callback, so nothing runs after saving.
            saveImageToGallery(context, bmp, folder, {})
        }

        /**
         * @param context
         * @param bmp
         * @param folder
         * @param success
         */
        fun saveImageToGallery(context: Context, bmp: Bitmap, folder: String, success: () -> Unit = {}) {
            // 首先保存图片
            val appDir = File(Environment.getExternalStorageDirectory(), folder)
            // mkdir creates only the last path segment and its result is not checked.
            if (!appDir.exists()) {
                appDir.mkdir()
            }
            // A millisecond timestamp plus FkConstants.PNG names the file, so two saves in the
            // same millisecond share a name.
            val fileName = System.currentTimeMillis().toString() + FkConstants.PNG
            // The PNG is written on the io scheduler, and the gallery work is done on the main
            // thread after the file has been written.
            Single.create<File> { emitter ->
                val file = File(appDir, fileName)
                val fos = FileOutputStream(file)
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
                fos.close()
                emitter.onSuccess(file)
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ResourceSingleObserver<File>() {
                    override fun onSuccess(file: File) {
                        try {
                            // insertImage copies the file into the system image store. A
                            // FileNotFoundException is printed, and the scan broadcast and
                            // callback still run.
                            MediaStore.Images.Media.insertImage(context.contentResolver, file.absolutePath, fileName, null)
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        }
                        // 最后通知图库更新
                        context.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.path)))
                        // success runs only on this path. onError skips it, so callers get no
                        // notice of failure.
                        success.invoke()
                        // Disposing a ResourceSingleObserver after its terminal event releases the
                        // subscription.
                        dispose()
                    }

                    override fun onError(e: Throwable) {
                        // The error is swallowed. The file may be partly written and no callback
                        // is invoked.
                        dispose()
                    }
                })

        }

        fun saveToFile(bitmap: Bitmap, absolutePath: String) {
            // Invalid bitmaps, judged by ImageUtils.isValidateBitmap, and empty paths are ignored
            // without any result.
            if (!ImageUtils.isValidateBitmap(bitmap) || TextUtils.isEmpty(absolutePath))
                return
            var fos: FileOutputStream? = null
            val file = File(absolutePath)

            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }
            try {
                fos = FileOutputStream(file)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                return
            }
            when {
                // The format comes from the lowercased path ending. For "a.PNG" that is PNG at
                // quality 100, for ".webp" WEBP at 80, and any other ending gives JPEG at 80.
                absolutePath.toLowerCase().endsWith("png") -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                absolutePath.toLowerCase().endsWith("webp") -> bitmap.compress(Bitmap.CompressFormat.WEBP, 80, fos)
                else -> bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)
            }

            try {
                // fos cannot be null here, because a failed open has already returned.
                fos!!.flush()
                fos.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        /**
         * check file exists or not
         * @param path
         * @return
         */
        fun exists(path: String?): Boolean {
            // An empty or null path counts as not existing, without touching the file system.
            return if (FormatValidationTools.isEmpty(path)) {
                false
            } else File(path).exists()
        }

        fun getBitmapFromFile(path: String): Bitmap? {
            var bitmap: Bitmap? = null

            val f = File(path)

            if (f.exists()) {
                // A zero-length file cannot decode to an image, so it is deleted and null is
                // returned.
                if (f.length() <= 0) {
                    FileTools.deleteDir(f)
                    return null
                }
                // Touches the file's modification time before decoding, whether or not decoding
                // succeeds.
                f.setLastModified(System.currentTimeMillis()) //更新最后修改时间
                bitmap = decodeFile(f.toString())
            }
            return bitmap
        }

        private fun decodeFile(pathname: String): Bitmap? {
            return decodeFile(pathname, null)
        }

        // Synchronized on the companion object, so only one decode through these helpers runs at a
        // time.
        @Synchronized
        private fun decodeFile(pathname: String, opts: BitmapFactory.Options?): Bitmap? {
            try {
                return BitmapFactory.decodeFile(pathname, opts)
            } catch (e: OutOfMemoryError) {
                return null
            }
        }

    }

    /**
     * Single File.delete: files and empty folders are removed, while a non-empty folder returns
     * false.
     */
    fun deleteFileOrFolder(path: String?): Boolean {
        if (path == null || path.isEmpty()) {
            return false
        }
        val file = File(path)
        return (file.exists() && file.delete())
    }

    /**
     * @param path
     * @Description 清空该目录下所有文件(不含文件夹及子文件夹)，忽略隐藏文件
     */
    fun clearFolderIgnoreHideFile(path: String) {
        if (FormatValidationTools.isEmpty(path)) {
            return
        }
        val dir = File(path)
        if (!dir.isDirectory) {
            return
        }
        val subs = dir.list()
        subs?.let {
            for (name in it) {
                // Names starting with "." are treated as hidden and kept, for example a .nomedia
                // marker.
                if (name.startsWith(".")) {
                    Logger.t(tag).d("隐藏文件，忽略")
                    continue
                }
                val file = File(dir, name)
                // The result is ignored. Subfolders are removed only when empty, and their
                // contents are never touched.
                file.delete()
            }
        }
    }

    /**
     * 取文件夹下所有文件列表(不含文件夹)
     * @param path
     * @return
     */
    fun getFileList(path: String): ArrayList<File>? {
        // An empty path returns null, while a path that is not a directory returns an empty list,
        // so callers can tell the two cases apart.
        if (FormatValidationTools.isEmpty(path)) {
            return null
        }
        val result = ArrayList<File>()
        val dir = File(path)
        if (!dir.isDirectory) {
            return result
        }
        val subs = dir.list()
        subs?.let {
            for (name in it) {
                val file = File(dir, name)
                // Only regular files directly inside dir are listed. Nothing is read recursively.
                if (file.isFile) {
                    result.add(file)
                }
            }
        }
        return result
    }

    /**
     * 创建并初始化 .nomedia文件
     * @param path
     * @return true if success, else false
     */
    fun makeNomediaFile(path: String): Boolean {
        if (FormatValidationTools.isEmpty(path)) {
            return false
        }
        // 必须以/开头和结尾
        if (!path.startsWith("/") || !path.endsWith("/")) {
            return false
        }

        // check path exists or not
        var dir = File(path)
        // is file
        if (dir.isFile) {
            return false
        }

        if (!dir.exists()) {
            val success = dir.mkdirs()
            if (!success) {
                Logger.t(tag).d("创建文件夹失败 $path")
                return false
            }
        }

        val nomedia = File(path + ".nomedia")
        if (nomedia.exists()) {
            // An existing marker counts as success, so repeated calls are harmless.
            return true
        }
        return try {
            nomedia.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * read the file content to bytes.
     * @param fp
     * @return
     */
    fun getByteArrayFromFile(fp: File?): ByteArray? {
        if(fp != null && fp.exists() && fp.isFile) {
            // The buffer size comes from the file length narrowed to Int, and one read call fills
            // it.
            val buf = ByteArray(fp.length().toInt())
            try {
                FileInputStream(fp).use { fis -> fis.read(buf) }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return buf
        }
        return null
    }

    /**
     * write the bytes to the file.
     * @param buf
     * @param fp
     */
    fun saveByteArrayToFile(buf: ByteArray?, fp: File?): Boolean {
        // A null buffer or file, or a directory target, is rejected before any disk access.
        if(buf == null || fp == null || fp.isDirectory) {
            return false
        }
        try {
            if(!fp.parentFile.exists()) {
                Logger.t(tag).d("父文件不存在，创建它")
                if(!fp.parentFile.mkdirs()) {
                    Logger.t(tag).d("创建父文件失败")
                    return false
                }
            }
            if(!fp.exists()) {
                if(!fp.createNewFile()) {
                    Logger.t(tag).d("创建文件失败")
                    return false
                }
            }
            // Opening the stream truncates any existing content, so the file ends up holding
            // exactly buf.
            FileOutputStream(fp).use {
                it.write(buf)
                it.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

}
