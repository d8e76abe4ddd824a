/*
 * Measures disk use by walking a file or folder tree recursively.
 */
package com.jalvetec.framework.utils.file

import java.io.File

object StorageTools {

    fun getFileDirectoryTotalBytes(file: File?): Long {
        if (file == null || !file.exists()) return 0L
        if (file.isFile) return file.length()
        // A folder that cannot be listed counts as 0. For example, 3,145,728 bytes becomes 3.0 MB
        // in the method below.
        return file.listFiles()?.sumOf { getFileDirectoryTotalBytes(it) } ?: 0L
    }

    /**
     * Size of a file or of everything under a folder, in MB.
     */
    fun getFileDirectoryTotalMB(file: File?): Float = getFileDirectoryTotalBytes(file) / (1024f * 1024f)
}
