/*
 * One process-wide LruCache of decoded bitmaps, sized in kilobytes. It is filled by the loaders
 * and by putBitmap. Each loader first returns the bitmap cached under its key unless it has been
 * recycled; otherwise it decodes, scales when a size is given, and stores the result. Keys differ
 * by source: the plain path, the path with "#WxH", "res:" with id and size, and "asset:" with the
 * name. The same file at two sizes is therefore cached twice.
 */
package com.jalvetec.laihuabase.creative.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File

/**
 * Memory cache of the bitmaps the creative engine draws, keyed by file path (and size when scaled),
 * resource id or url, limited to an eighth of the heap.
 */
object LhBitmapManager {

    /**
     * A 256 MB heap gives a budget of 32 768 KB, and a 1000x1000 ARGB_8888 bitmap counts as 3906
     * KB.
     */
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8 / 1024).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    /**
     * @param load 为false时只取缓存，不从文件解码
     */
    fun getBitmap(path: String, load: Boolean = true): Bitmap? {
        // A recycled bitmap under the key is skipped but not removed; a fresh decode then replaces
        // it.
        cache.get(path)?.let { if (!it.isRecycled) return it }
        if (!load || !File(path).exists()) return null
        return BitmapFactory.decodeFile(path)?.also { cache.put(path, it) }
    }

    /**
     * 解码文件并缩放到指定宽高
     */
    fun getBitmap(path: String, width: Int, height: Int): Bitmap? {
        val key = "$path#${width}x$height"
        cache.get(key)?.let { if (!it.isRecycled) return it }
        // Non-positive sizes or a missing file give null, checked only after the cache lookup.
        if (width <= 0 || height <= 0 || !File(path).exists()) return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        // The first pass reads only the bounds. The sample is then the largest power of two that
        // keeps both sides at least the target. A 4000x3000 file asked for at 900x900 decodes at 2
        // to 2000x1500, then is stretched to exactly 900x900.
        options.inSampleSize = sampleSize(options, width, height)
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        return scaleTo(bitmap, width, height).also { cache.put(key, it) }
    }

    fun getBitmap(context: Context, resId: Int, width: Int, height: Int): Bitmap {
        val key = "res:$resId#${width}x$height"
        cache.get(key)?.let { if (!it.isRecycled) return it }
        val bitmap = BitmapFactory.decodeResource(context.resources, resId)
        return scaleTo(bitmap, width, height).also { cache.put(key, it) }
    }

    fun getAssestBitmap(context: Context, fileName: String): Bitmap? {
        val key = "asset:$fileName"
        cache.get(key)?.let { if (!it.isRecycled) return it }
        // use closes the asset stream. A failed decode gives null and is not cached, and an
        // exception such as a missing asset is printed and gives null.
        return try {
            context.assets.open(fileName).use { BitmapFactory.decodeStream(it) }?.also { cache.put(key, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun putBitmap(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }

    fun removeBitmap(key: String?) {
        if (key != null) cache.remove(key)
    }

    private fun sampleSize(options: BitmapFactory.Options, width: Int, height: Int): Int {
        var sample = 1
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2
        }
        return sample
    }

    private fun scaleTo(bitmap: Bitmap, width: Int, height: Int): Bitmap =
        if (bitmap.width == width && bitmap.height == height) bitmap
        else Bitmap.createScaledBitmap(bitmap, width, height, true)
}
