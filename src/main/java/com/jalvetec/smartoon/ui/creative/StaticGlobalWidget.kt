/*
 * Draws one frame of a GlobalRenderer at a chosen time, and loads the renderer's content for that
 * time before redrawing. Setting time clamps it to the range 0 to duration and starts a load
 * unless one is already running. While a load runs, new times are only stored; when the load
 * finishes, the chain compares the stored time with the time it loaded and loads again if they
 * differ, so a burst of changes ends in a load for the latest value. Assigning a new renderer
 * resets the load flags and takes its duration.
 */
package com.jalvetec.smartoon.ui.creative

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.jalvetec.laihuabase.creative.renderer.GlobalRenderer
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.disposables.Disposable
import kotlin.jvm.JvmOverloads

class StaticGlobalWidget @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : View(context, attributeSet, defStyle) {

    var duration = 0

    var isLoading = false
        private set

    private var loadDisposable: Disposable? = null

    private var loadDone = false

    var time = 0
        set(value) {
            // This also runs when the time is unchanged, until a load has finished for the current
            // renderer, for example right after the renderer is replaced.
            if (field != value || !loadDone) {
                var finalTime = value
                if (finalTime < 0) {
                    finalTime = 0
                } else if (finalTime > duration) {
                    finalTime = duration
                }
                field = finalTime
                // During a load only the field changes, and the running chain picks up the new
                // value when it completes.
                if (!isLoading) {
                    internalPreLoad(finalTime).subscribe()
                }
            }
        }

    var progress: Float
        set(value) {
            // For example, duration 2000 and progress 0.25 give time 500; the getter turns time
            // back into a fraction of duration.
            time = Math.round(duration * value) }
        get() = time * 1.0f / duration

    var globalRenderer: GlobalRenderer? = null
        set(value) {
            if (field != value) {
                loadDone = false
                isLoading = false
                field = value
                duration = value?.duration ?: 0
            }
        }

    private fun internalPreLoad(curTime: Int): Completable {
        isLoading = true
        loadDisposable?.dispose()
        // With no renderer the load completes at once, but the view is still invalidated.
        return (globalRenderer?.preLoad(curTime, true) ?: Completable.complete()).doOnComplete {
            invalidate()
        }.andThen(CompletableSource {
            // The time may have changed while loading; load again for the latest one
            if (time != curTime) {
                loadDisposable = null
                internalPreLoad(time).subscribe(it)
            } else {
                loadDone = true
                Completable.complete().subscribe(it)
            }
        }).doOnSubscribe {
            loadDisposable?.dispose()
            loadDisposable = it
        }.doFinally {
            isLoading = false
            globalRenderer?.release()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        globalRenderer?.release()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        globalRenderer?.render(time,canvas)
    }
}
