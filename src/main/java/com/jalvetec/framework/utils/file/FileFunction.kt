/*
 * File helpers for checking paths, asking for a gallery scan and flattening transparency onto a
 * colour.
 */
package com.jalvetec.framework.utils.file

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import java.io.File

/**
 * Also true for folders; null or blank paths give false.
 */
fun String?.isExistFile(): Boolean = !isNullOrBlank() && File(this).exists()

/**
 * Whether text taken out of a template's JSON names a local file: an absolute path of an
 * existing file (not a folder).
 */
fun isExistAbsoluteFile(path: String?): Boolean = path != null && path.startsWith("/") && File(path).isFile

/**
 * Asks the media scanner to add the file to the gallery.
 */
fun Context.notifyGallery(path: String) {
    // The scan is requested with a file: Uri built from the path.
    sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(File(path))))
}

/**
 * A copy of bitmap with its transparent parts filled with color.
 */
fun convertTransparentTo(bitmap: Bitmap, color: Int): Bitmap {
    val out = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    Canvas(out).apply {
        // The colour is filled first and the bitmap drawn on top with normal blending, so
        // half-transparent pixels blend into the colour. The source bitmap is left unchanged, and
        // the copy is always ARGB_8888.
        drawColor(color)
        drawBitmap(bitmap, 0f, 0f, null)
    }
    return out
}
