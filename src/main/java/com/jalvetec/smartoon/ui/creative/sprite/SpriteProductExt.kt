/*
 * Computes a new sprite's starting size and its centred position in the scene resolution, and
 * hands them, with local data and a transform effect, to a product-specific builder.
 */
package com.jalvetec.smartoon.ui.creative.sprite

import android.graphics.Matrix
import android.graphics.RectF
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Outward
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteLocalData
import com.jalvetec.laihuabase.model.TransformEffect

/**
 * 初始化素材展示在场景内的展示位置/大小
 * 按 calculateRatio 计算的比例缩小素材，比例不小于1时保持原尺寸，并居中放置
 */
fun <T : Sprite> AbstractSprite.makeSprite(
    srcWidth: Int,
    srcHeight: Int,
    resolution: Resolution = Resolution(720f, 1280f),
    calculateRatio: (srcWidth: Int, srcHeight: Int, res: Resolution) -> Float,
    builder: (Outward, TransformEffect, SpriteLocalData, spriteCount: Int) -> T): T {
    val resetHeight = resolution.height
    val resetWidth = resolution.width
    val fRatio = calculateRatio(srcWidth, srcHeight, resolution)
    // Only ratios below 1 take effect, so sprites are shrunk but never enlarged; toInt truncates
    // the scaled size.
    val newSrcWidth = if (fRatio < 1) (srcWidth * fRatio).toInt() else srcWidth
    val newSrcHeight = if (fRatio < 1) (srcHeight * fRatio).toInt() else srcHeight

    // 居中显示
    val rect = RectF(0f, 0f, newSrcWidth.toFloat(), newSrcHeight.toFloat())
    // With a 720×1280 resolution and a 640×512 rect, dx = 40 and dy = 384; both the matrix and
    // Outward use these as the top-left corner.
    val dx = (resetWidth - rect.width()) / 2f
    val dy = (resetHeight - rect.height()) / 2f
    val m = Matrix()
    m.postTranslate(dx, dy)
    val data = SpriteLocalData()
    data.matrix = m
    data.viewbox = rect
    data.endTime = SceneEntitySetMgr.mScene.duration

    val outward = Outward(
        dx, dy, rect.width(), rect.height(),
        0f, 1, false
    )
    val transformEffect = TransformEffect("", SceneEntitySetMgr.mScene.duration)

    // The scene's current sprite count becomes the builder's index argument.
    return builder(outward, transformEffect, data, SceneEntitySetMgr.mScene.sprites.size)
}
