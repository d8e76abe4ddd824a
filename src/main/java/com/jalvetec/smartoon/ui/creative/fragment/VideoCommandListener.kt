/*
 * Handles FFmpegKit's callbacks for one video command and finishes the work in the fragment that
 * resultHandler holds. On success it dismisses the loading dialog, builds a video sprite with a
 * random UUID from the path given at construction, and passes it to editCallback.changeMaterial.
 * On failure it dismisses the dialog and shows a toast. Progress and start events are ignored.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import com.jalvetec.ffmpegkit.FFmpegKit
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.smartoon.ui.creative.sprite.SpriteFactory
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.UUID

internal class VideoCommandListener(
    private val resultHandler: VideoResultHandler,
    private val path: String
) : FFmpegKit.OnCommandExecListener {
    override fun onProgress(progress: Int) {
    }

    override fun onSuccess() {
        // subscribeOn the main thread makes just emit there, so the dialog, sprite and toast work
        // runs on the UI thread whichever thread FFmpegKit calls back on.
        Observable.just(path)
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { path ->
                resultHandler.fragment.run {
                    hideLoadingDialog()
                    val videoSprite = SpriteFactory.createSprite(path)
                        .createSprite(
                            path,
                            ValueOf.ElementFileType.VIDEO.type,
                            UUID.randomUUID().toString(),
                            ValueOf.ElementFileType.VIDEO.materialType, true
                        )
                    editCallback.changeMaterial(videoSprite)
                }
            })
    }

    override fun onFailure() {
        Observable.just(path)
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { path ->
                resultHandler.fragment.run {
                    hideLoadingDialog()
                    ToastUtils.show("Add video failed")
                }
            })
    }

    override fun onStart() {
    }
}
