/*
 * Holds a template: its scenes of sprites, optional sounds and the canvas resolution.
 * conversionModel rescales every sprite to a new canvas width. prepareTemplate runs each sprite's
 * perpareProcess and can drop the sprites that fail. The other methods sum scene durations or find
 * the first recording or background sound.
 */
package com.jalvetec.laihuabase.model

import android.os.Build
import com.jalvetec.laihuabase.constants.ValueOf

/**
 *@Des 描述：模板数据模型
 */
data class TemplateModel(var id: String,
                         var title: String,
                         var sound: ArrayList<Sound>? = arrayListOf(),
                         val scenes: ArrayList<Scene> = arrayListOf(),
                         val optimized: String,
                         var resolution: Resolution,
                         val version: String = ValueOf.TemplateDefault.version,
                         var productionPlatform:String=ValueOf.Platform.android
) {

    fun conversionModel(width: Float, height: Float) {
        val oldWidth = resolution.width
        val oldHeight = resolution.height
        // all sprite geometry is scaled by the width ratio
        val scale = width / oldWidth
        // Example: going from a width of 1080 to 720 gives a scale of 2/3, so a sprite at x 300
        // with width 540 moves to x 200 with width 360. The height and y also use this width
        // ratio, even if the height ratio is different.
        resolution = Resolution(width, height)
        scenes.forEach {
            it.sprites?.forEach { sprite ->
                if (sprite is TextSprite) {
                    sprite.font.fontSize = sprite.font.fontSize * scale
                }
                sprite.outward.apply {
                    this.width *= scale
                    this.height *= scale
                    x *= scale

                    y *= scale

                }
            }
        }
    }
    fun prepareTemplate(isRemoveDeform:Boolean=false):Boolean{
        var errorIds= arrayListOf<String>()
        var confirmTemplate=true
        for (scene in scenes) {
            scene.sprites.forEach {
                // Every sprite is processed even after a failure, so errorIds gathers every
                // failing resourceId.
                if (!it.perpareProcess()) {
                    //固化数据失败，返回错误
                    errorIds.add(it.resourceId)
                    confirmTemplate=false
                }
            }
        }
        if(!confirmTemplate&&isRemoveDeform){
            //如果要求清除固化失败的素材，进行清除处理
            errorIds.forEach {
                for (scene in scenes) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // This removes every sprite with that resourceId in every scene, not just
                        // the first match.
                        scene.sprites.removeIf{ sprite -> sprite?.resourceId==it }
                    }
                }
            }
            confirmTemplate=true
        }
        return confirmTemplate
    }

    fun getTotalTime(): Int {
        var sum = 0f
        scenes.forEach {
            sum += it.duration
        }
        // The durations are summed as floats and truncated once, so 1.5 plus 2.7 gives 4, not 3.
        return sum.toInt()
    }

    //是否有录音
    fun hasRecord(): Boolean {
        // A null sound list counts as having no recording.
        sound?.forEach {
            if (it.type == ValueOf.SoundType.common) {
                return true
            }
        }
        return false
    }

    //是否有背景音乐
    fun hasMusic(): Boolean {
        sound?.forEach {
            if (it.type == ValueOf.SoundType.background) return true
        }
        return false
    }

    /**
     * Returns the first background-type sound, or null if there is none or the list is null.
     */
    fun getMusicSound():Sound? {
        sound?.forEach {sd ->
            if (sd.type == ValueOf.SoundType.background) return sd
        }
        return null
    }
    /**
     * Returns the first common-type sound, which hasRecord treats as a recording.
     */
    fun getRecordSound():Sound? {
        sound?.forEach {sd ->
            if (sd.type == ValueOf.SoundType.common) return sd
        }
        return null
    }
}
