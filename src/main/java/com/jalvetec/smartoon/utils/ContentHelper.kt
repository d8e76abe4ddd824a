/*
 * Builds, off the caller's thread via schedule(), a Single list of local MP3 music from
 * MediaStore. The query keeps audio whose path starts with the external storage directory, for
 * example "/storage/emulated/0/%" as the LIKE argument, sorted by title key. Rows with a null or
 * empty IS_MUSIC value are skipped, as are paths not ending in lower-case ".mp3". A null cursor
 * yields an empty list, and the result is emitted only while the subscriber is still attached.
 */
package com.jalvetec.smartoon.utils

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import com.jalvetec.business.creative.MusicData
import com.jalvetec.laihuabase.utils.schedule
import io.reactivex.Single
import java.io.File

fun Context.loadLocalMusic(): Single<List<MusicData>> {
    return Single.create<List<MusicData>> { emitter ->
        val cursor = contentResolver
            .query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Audio.Media.DATA + " like ?",
                arrayOf("${Environment.getExternalStorageDirectory()}${File.separator}%"),
                MediaStore.Audio.Media.TITLE_KEY
            )
        val musicList = mutableListOf<MusicData>()
        cursor?.use { c ->
            if (c.moveToFirst()) {
                do {
                    val isMusic = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC))
                    // In a do-while, continue jumps to the loop condition, so moveToNext still
                    // advances past the skipped row.
                    if (isMusic.isNullOrEmpty()) continue
                    val path = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))
                    if (!path.endsWith(".mp3")) continue
                    musicList.add(
                        MusicData(
                            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)),
                            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)),
                            c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                            path,
                            c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)))
                    )
                } while (c.moveToNext() && !emitter.isDisposed)
            }
        }
        // A disposed subscriber gets nothing, not even the partial list.
        if (!emitter.isDisposed) {
            emitter.onSuccess(musicList)
        }
    }.schedule()
}
