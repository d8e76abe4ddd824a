package com.jalvetec.laihuabase.creative

import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.Background
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.TransformEffect
import java.util.ArrayList
import java.util.UUID
import kotlin.math.sqrt

/**
 *    desc: 模板的数据结构管理类
 */

fun TemplateModel.addScene() {
    scenes.add(newScene())
}

val TemplateModel.spritesCount: Int
    get() {
        var num = 0
        scenes.forEach { scene ->
            num += scene.sprites.size
        }
        return num
    }

fun TemplateModel.addScene(position: Int): Boolean {
    // Position may equal scenes.size to append; anything outside 0..size returns false and changes
    // nothing.
    if (position < 0 || position > scenes.size) return false
    scenes.add(position, newScene())
    return true
}

fun TemplateModel.getChildCount(): Int {
    var childCount = 0
    scenes.forEach {
        childCount += it.sprites.size
    }
    return childCount
}

private fun newScene(): Scene {
    val bgIdStr = UUID.randomUUID().toString()
    val bg = Background(
            bgIdStr,
            "", 1, 1,
            ValueOf.TemplateDefault.backgroundColor,
            ViewUtils.screenWidth,
            ViewUtils.screenHeight
    )
    return Scene(
            UUID.randomUUID().toString(),
            getSceneIndex(),
            bg,
            null,
            10f,
            ArrayList(),
            TransformEffect(ValueOf.ElementsAniType.none, 0.5f),
            TransformEffect(ValueOf.ElementsAniType.none, 0.5f)
    )
}

fun Scene.selectedIndex(): Int {
    var selectedIndex = -1
    // Returns the first selected sprite, or -1 when none is selected or the list is empty.
    sprites.forEachIndexed { index, any ->
        if (any.localData.isSelect) {
            selectedIndex = index
            return selectedIndex
        }
    }
    return selectedIndex
}

fun getSceneIndex(): Int {
    // The new scene's index is the scene count of the shared template, not of the template it is
    // added to, so the two can disagree.
    return SceneEntitySetMgr.mTemplateModel.scenes.size
}

/**
 * 转换为iOS使用的模板数据：
 * 场景按顺序写入index，入场效果不为无时入场时长设为1s；
 * 元素按顺序写入zIndex，文字元素的入场时长取文字绘制时长，入场效果为write或type时停留效果改为无
 * */
fun adapterTemplateToiOS(templateModel: TemplateModel) {
    templateModel.scenes.forEachIndexed { sceneIndex, scene ->
        scene.index = sceneIndex
        scene.enterEffect.run {
            if (type != ValueOf.ElementsAniType.none) {
                duration = 1f
            }
        }

        scene.sprites.forEachIndexed { index, any ->
            any.zIndex = index
            if (any is TextSprite) {
                // A text sprite's enter duration is replaced by its draw time whenever it has an
                // enter effect; nothing happens when enterEffect is null.
                any.enterEffect?.duration = any.localData.textDrawTime
                if (any.enterEffect?.type == ValueOf.ElementsAniType.write ||
                        any.enterEffect?.type == ValueOf.ElementsAniType.type) {
                    //入场效果为write或type时,停留效果改为无
                    any.stayEffect.type = ValueOf.ElementsAniType.none
                }
            }
        }
    }
}

/**
 * 从iOS读取的模板数据中视频背景,需要把视频大小设置为和分辨率大小一致
 * iOS读取模板时需要根据index,来排序以便在imageview setData时能够排序好sprites
 * */
fun adapterTemplateFromiOS(templateModel: TemplateModel) {
    val scenes = templateModel.scenes
    // Scenes are ordered by index and sprites by zIndex, so later display code sees them in stored
    // order; equal keys keep their relative order because the sort is stable.
    if (scenes.size > 1) {
        scenes.sortWith { o1, o2 ->
            o1.index.compareTo(o2.index)
        }
    }
    scenes.forEachIndexed { _, value ->
        value.background?.run {
            // Only video backgrounds are resized to the template resolution; resolution values are
            // truncated toward zero by toInt.
            if (fileType == ValueOf.ElementFileType.BACKGROUND_VIDEO.type) {
                this.width = templateModel.resolution.width.toInt()
                this.height = templateModel.resolution.height.toInt()
            }
        }
        if (value.sprites.size > 1) {
            value.sprites.sortWith { o1, o2 ->
                o1.zIndex.compareTo(o2.zIndex)
            }
        }
    }
}

fun calculateOutwardAndStayDuration(templateModel: TemplateModel) {
    templateModel.scenes.forEachIndexed { _, scene ->
        scene.sprites.forEachIndexed { _, sprite ->

            val localData = sprite.localData
            //顺时针
            val matrixCW = FloatArray(9)
            localData.matrix.getValues(matrixCW)
            val rightTopVertexPosition = FloatArray(2)
            MatrixUtils.getLeftTopVertex(rightTopVertexPosition, localData.matrix)
            // The corner opposite the left-top vertex is the viewbox's far corner mapped through
            // the matrix, so the midpoint of the two corners is the sprite's centre in any
            // rotation.
            val leftBottomVertexPosition = floatArrayOf(
                    matrixCW[0] * localData.viewbox.width() + matrixCW[1] * localData.viewbox.height() + matrixCW[2],
                    matrixCW[3] * localData.viewbox.width() + matrixCW[4] * localData.viewbox.height() + matrixCW[5]
            )
            val centerVertexPosition = floatArrayOf(
                    (rightTopVertexPosition[0] + leftBottomVertexPosition[0]) / 2f,
                    (rightTopVertexPosition[1] + leftBottomVertexPosition[1]) / 2f
            )
            // Scale is the length of each transformed axis column, so it stays positive under
            // rotation; for example a 90° turn with scale 2 gives [0]=0, [3]=2, so the X scale is
            // 2.
            val mScaleX = sqrt(matrixCW[0] * matrixCW[0] + matrixCW[3] * matrixCW[3])
            val mScaleY = sqrt(matrixCW[4] * matrixCW[4] + matrixCW[1] * matrixCW[1])
            val w = localData.viewbox.width() * mScaleX
            val h = localData.viewbox.height() * mScaleY
            // Rotation is taken from atan2 of the skew/scale entries, rounded to whole degrees,
            // then negated; for example a matrix with [0]=0 and [1]=1 gives atan2(1,0)=90°, so
            // rotation becomes -90.
            val rotateWithCircle = -Math.round(Math.atan2(matrixCW[1].toDouble(), matrixCW[0].toDouble()) * 180f / Math.PI).toFloat()
            sprite.outward.run {
                width = w
                height = h
                // Outward x and y are the unrotated box's top-left, found by stepping half the
                // width and height back from the centre.
                x = centerVertexPosition[0] - w / 2f
                y = centerVertexPosition[1] - h / 2f
                rotation = rotateWithCircle
            }
            // Stay time is whatever remains after enter and exit; a missing effect counts as 0,
            // and the result can go negative when those durations exceed the span.
            sprite.stayEffect.duration = localData.endTime - sprite.startTime -
                    (sprite.enterEffect?.duration ?: 0f) - (sprite.exitEffect?.duration ?: 0f)
        }
    }
}
