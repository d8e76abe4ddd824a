/*
 * Scans the device's audio MediaStore for tracks under external storage and hands them to the view
 * as MusicData. loadLocalMusic runs the query inside a flatMap on the io scheduler and keeps only
 * music rows whose path ends in ".mp3". It builds one MusicData per row, with getAlbumArt
 * supplying the album field, and delivers the list or a failure on the main thread.
 */
package com.jalvetec.business.creative

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import com.jalvetec.laihuabase.mvp.BasePresenter
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.ArrayList

class LocalMusicPresenter(val view: LocalMusicView) : BasePresenter() {

    interface LocalMusicView {
        fun getContentRes(): ContentResolver
        fun loadFinish(list: ArrayList<MusicData>)
        fun loadFailer()
    }

    /**
     * The query uses the resolver of the passed Context, not view.getContentRes(). It runs only
     * after subscribe, on an io thread.
     */
    fun loadLocalMusic(applicationContext: Context) {
        Observable.just(true)
                .flatMap {
                    // The selection matches _data against the external storage root plus the
                    // separator and a trailing %, so only files below that directory are returned.
                    // The rows are ordered by title_key.
                    val cursor = applicationContext.contentResolver.query(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            null,
                            "_data like ?",
                            arrayOf("${Environment.getExternalStorageDirectory()}${File.separator}%"),
                            "title_key")
                    val musicList = ArrayList<MusicData>()
                    // A null cursor skips the scan, so the view still gets loadFinish with an
                    // empty list.
                    cursor?.run {
                        if (cursor.moveToFirst()) {
                            do {
                                Logger.t(TAG).d("isAfterLast")
                                val isMusic: String? = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_MUSIC))
                                if (!isMusic.isNullOrEmpty()) {
                                    val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA))
                                    // The suffix check is case-sensitive, so a path ending in
                                    // ".MP3" is not listed.
                                    if (path.endsWith(".mp3")) {
                                        val title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE))
                                        val artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST))
                                        val albumId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID))
                                        val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID))
                                        val duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION))

                                        val album = getAlbumArt(albumId, id)
                                        // The numeric _ID becomes the string id. album is passed
                                        // by name so that isSelect keeps its default of false.
                                        musicList.add(MusicData(id.toString(), title, artist, path, duration, album = album))
                                    }
                                }
                            } while (cursor.moveToNext())
                        }
                        cursor.close()
                    }
                    Observable.just(musicList)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    view.loadFinish(it)
                }, {
                    // A missing column makes getColumnIndexOrThrow throw inside the flatMap. That
                    // error lands here and the view is told through loadFailer.
                    Logger.t(TAG).d(it.toString())
                    view.loadFailer()
                    it.printStackTrace()
                })
    }

    private val sArtworkUri: Uri = Uri.parse("content://media/external/audio/albumart")

    fun getAlbumArt(album_id: Int, id: Long): String? {
        var uri: Uri
        if (album_id < 0 && id < 0) {
            return null
        }
        if (album_id < 0) {
            uri = Uri.parse("content://media/external/audio/media/$id/albumart")
        }
        return null
    }
}
