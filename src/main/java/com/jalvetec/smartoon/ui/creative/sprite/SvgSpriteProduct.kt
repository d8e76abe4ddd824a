/*
 * Builds a vector sprite from a cached SVG file. It parses the file and sizes the sprite from an
 * embedded data-URL image when that image is valid, and from the viewBox otherwise. The builder
 * lambda passed to makeSprite reuses the captured mSvg, viewBoxRect and tempBitmap. It fits fresh
 * path copies into the outWard box, attaches a possibly downscaled bitmap, and returns a
 * PhotoFrameSprite or an SvgSprite depending on materialType.
 */
package com.jalvetec.smartoon.ui.creative.sprite

import android.graphics.Bitmap
import android.graphics.Matrix
import com.jalvetec.androidsvg.SVG
import com.jalvetec.androidsvg.SVGAndroidRenderer
import com.jalvetec.framework.utils.ImageUtils.Companion.compressByScale
import com.jalvetec.framework.utils.ImageUtils.Companion.isValidateBitmap
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SvgSprite
import com.jalvetec.laihuabase.svg.PathUtils
import com.jalvetec.laihuabase.svg.SvgPath
import java.util.ArrayList
import kotlin.math.min

class SvgSpriteProduct: AbstractSprite {

    override fun createSprite(
        url: String,
        fileType: Int,
        resourceId: String,
        materialType: Int,
        isLocal: Boolean,
        resolution: Resolution
    ): Sprite {
        val svgPathName =  CacheMgr.getFileLocalFilePath(url)
        val mSvg = PathUtils.load(FileTools.getStringFromFile(svgPathName))
        var tempBitmap: Bitmap? = null
        val children = mSvg.rootElement.children
        // Only images at the root or one group level deep are checked, and each later match
        // overwrites tempBitmap, so the last image found is the one used.
        for (child in children) {
            if (child is SVG.Group) {
                for (groupChild in child.children) {
                    //将content里的图片导入到svgBitmap里
                    if (groupChild is SVG.Image) {
                        tempBitmap = SVGAndroidRenderer.checkForImageDataURL(groupChild.href)
                    }
                }
            }
            if (child is SVG.Image) {
                tempBitmap = SVGAndroidRenderer.checkForImageDataURL(child.href)
            }
        }
        val viewBoxRect = PathUtils.getViewBox(mSvg)
        var width = viewBoxRect.width().toInt()
        var height = viewBoxRect.height().toInt()
        // A valid embedded bitmap takes priority over the viewBox, so the sprite keeps the image's
        // pixel size rather than the vector canvas size.
        if (tempBitmap.isValidateBitmap()) {
            width = tempBitmap?.width ?: 0
            height = tempBitmap?.height ?: 0
        }
        // The scale lambda gives the factor that brings spriteHeight to two fifths of the template
        // resolution height: a height of 1080 and a 540-high sprite give 432 / 540 = 0.8.
        return makeSprite(width, height, SceneEntitySetMgr.mTemplateModel.resolution, { _, spriteHeight, resolution ->
            resolution.height * 2.0f / 5.0f / spriteHeight
        }) { outWard, stayEffect, spriteLocalData,index ->
                //复制一份数据 用来平移图层,因为在图层操作中有可能修改paths的值
                val pathsFormSvgRes = PathUtils.getPathsFormSvgRes(
                    viewBoxRect.width().toInt(),
                    viewBoxRect.height().toInt(),
                    mSvg)
                spriteLocalData.svgViewPort = PathUtils.getViewBox(mSvg)
                val matrix = Matrix()
                val viewBox = PathUtils.getViewBox(mSvg)
                // This is a uniform fit-inside scale centred in outWard: a 400x100 viewBox in a
                // 200x100 box gives scale 0.5, leftOffset 0 and topOffset (100 - 50) / 2 = 25.
                val scale = min(
                    outWard.width / viewBox.width(),
                    outWard.height / viewBox.height()
                )
                val leftOffset = (outWard.width - viewBox.width() * scale)
                val topOffset = (outWard.height - viewBox.height() * scale) / 2
                matrix.postScale(scale, scale)
                // leftOffset is halved here, while topOffset was already halved when it was
                // computed, so both axes end up centred.
                matrix.postTranslate(leftOffset / 2, topOffset)
                for (item in pathsFormSvgRes) {
                    val mPath = item.path
                    mPath.transform(matrix)
                }
                spriteLocalData.paths = pathsFormSvgRes as ArrayList<SvgPath>
                if (tempBitmap != null) {
                    var bitmap = tempBitmap!!
                    // Only a bitmap wider than outWard is shrunk, using one factor for both axes
                    // to keep its aspect ratio; a 600-wide bitmap in a 300-wide box is scaled by
                    // 0.5.
                    if (outWard.width < bitmap.width) {
                        val bwScale = outWard.width * 1.0f / bitmap.width
                        val bhScale = bwScale
                        bitmap = bitmap.compressByScale(bwScale, bhScale, true)
                    }
                    spriteLocalData.svgBitmap = bitmap
                }
                if (materialType == ValueOf.ElementFileType.PHOTO_FRAME_SVG.materialType) {
                    PhotoFrameSprite(url, resourceId, outWard, index, stayEffect, spriteLocalData)
                } else {
                    SvgSprite(url, resourceId, fileType, outWard, index, stayEffect,spriteLocalData)
                }
        }
    }

}
