/*
 * Base for timeline elements: perpareProcess first runs setup to rebuild localData from outward,
 * then returns whatever the subclass's createContent reports. setup places the element by
 * translating to outward's x and y and rotating about its centre. It also stores the end time from
 * calcEndTime. Text and video elements get the replace button turned off.
 */
package com.jalvetec.laihuabase.model

import android.graphics.Matrix
import android.graphics.RectF

import com.jalvetec.laihuabase.constants.ValueOf

abstract class Sprite: AbstractSprite{
    abstract var outward: Outward
    abstract var localData: SpriteLocalData
    abstract var type: String
    abstract var startTime: Float
    abstract var zIndex: Int
    abstract val resourceId: String
    abstract val fileType: Int
    abstract val category: String?
    abstract var enterEffect: TransformEffect?
    abstract val stayEffect: TransformEffect
    abstract var exitEffect: TransformEffect?
    abstract var isLocal: Boolean

    override fun perpareProcess(): Boolean {
        setup()
        return createContent()
    }

    override fun setup() {
        val data = outward
        // A fresh SpriteLocalData replaces any earlier one each time setup runs, so previously
        // held local state is dropped.
        this.localData = SpriteLocalData()
        this.localData.viewbox = RectF(0f, 0f, data.width, data.height)

        val m = Matrix()

        m.postTranslate(data.x, data.y)
        // Rotating after translating pivots about the box centre in canvas coordinates; for
        // example x=10, y=20, width 100, height 50 pivots at (60, 45).
        m.postRotate(data.rotation, (data.x + data.width / 2), data.y + data.height / 2)

        this.localData.matrix = m
        this.localData.rotate = data.rotation
        val v = FloatArray(9)
        this.localData.matrix.getValues(v)
        this.localData.endTime = calcEndTime()
        this.localData.isFirstAdd = false
        this.localData.isSelect = false

        if (this.type == ValueOf.ElementsType.text || this.type == ValueOf.ElementsType.video) {
            this.localData.showReplaceBtn = false
        }
    }

    /**
     * Sums start, stay, enter and exit durations; for example start 2, stay 0 (counted as 1),
     * enter 0.5 and no exit give 3.5.
     */
    fun calcEndTime(): Float {
        // 停留时长未设置时按1计算
        val stayDuration = if (this.stayEffect.duration <= 0)1f else this.stayEffect.duration
        return this.startTime + stayDuration +
                (this.enterEffect?.duration ?: 0f) + (this.exitEffect?.duration ?: 0f)
    }
}
