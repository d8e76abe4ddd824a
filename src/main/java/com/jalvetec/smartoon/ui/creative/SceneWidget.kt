/*
 * A custom View that draws a Scene through a SceneRenderer. Setting a different scene builds a new
 * renderer. Setting the same scene again refreshes the existing renderer's info. In both cases
 * static content is preloaded and the view is invalidated when loading completes. onDraw passes
 * the canvas to the renderer and draws nothing extra while no renderer exists.
 */
package com.jalvetec.smartoon.ui.creative

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import com.jalvetec.laihuabase.creative.renderer.SceneRenderer
import com.jalvetec.laihuabase.model.Scene
import io.reactivex.functions.Action

class SceneWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * This holds the state that the scene getter reads, so replacing the renderer also changes
     * what scene returns.
     */
    var sceneRenderer: SceneRenderer? = null
        set(value) {
            if (field != value) {
                field = value
            }
        }

    var scene: Scene?
        set(value) {
            if (value != scene) {
                sceneRenderer = value?.let {
                    SceneRenderer(it).apply {
                        // The view invalidates immediately and again once preLoadStatic completes,
                        // so preloaded content shows on the next draw.
                        this@SceneWidget.invalidate()
                        preLoadStatic().subscribe(Action { this@SceneWidget.invalidate() })
                    }
                }
            } else {
                // Same scene: refresh the existing renderer
                sceneRenderer?.also {
                    invalidate()
                    it.updateInfo()
                    it.preLoadStatic().subscribe(Action { this@SceneWidget.invalidate() })
                }
            }
        }
        get() = sceneRenderer?.scene

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        sceneRenderer?.renderStatic(canvas)
    }
}
