/*
 * Holds one template scene: its order, background, sounds, sprites, duration and its enter and
 * exit effects.
 */
package com.jalvetec.laihuabase.model

import com.jalvetec.laihuabase.constants.ValueOf

data class Scene(
    val sceneId: String,
    var index: Int,
    var background: Background? = null,
    val sound: ArrayList<Sound>?,
    var duration: Float = ValueOf.TemplateDefault.scenesDefaultTime,
    val sprites: ArrayList<Sprite> = ArrayList(),
    var enterEffect: TransformEffect,  // 进场退场特效
    var exitEffect: TransformEffect,
    val version: String = ValueOf.TemplateDefault.version
)
