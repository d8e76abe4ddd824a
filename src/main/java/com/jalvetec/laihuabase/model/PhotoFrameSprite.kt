/*
 * Builds an SVG photo frame sprite's drawable paths from a cached file. createContent reads the
 * file that CacheMgr maps to url, extracts paths sized to localData's viewbox, and scales them
 * uniformly to fit outward. It then stores the paths and the SVG's view box in localData. If
 * reading or parsing fails, it deletes the file and returns false.
 */
package com.jalvetec.laihuabase.model

import android.graphics.Matrix

import com.jalvetec.androidsvg.SVG
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.svg.PathUtils
import com.jalvetec.laihuabase.svg.SvgPath

data class PhotoFrameSprite(
    val url: String,
    val color: String?,
    override val resourceId: String,
    override val fileType: Int,// 元素类型
    override var zIndex: Int,
    override val category: String?,
    override var isLocal: Boolean = false,
    override var outward: Outward,
    override var startTime: Float,
    override var enterEffect: TransformEffect?,
    override val stayEffect: TransformEffect,
    override var exitEffect: TransformEffect?,
    override var localData: SpriteLocalData = SpriteLocalData(),
    var fillContent: FillContent? = null
) : Sprite() {

    /**
     * Shorthand for a plain frame: empty color and category, not local, start time 0, no enter or
     * exit effect, file type PHOTO_FRAME_SVG, and index used as zIndex.
     */
    constructor(
        url: String, resourceId: String, outward: Outward,
        index: Int, stayEffect: TransformEffect, localData: SpriteLocalData
    ) : this(url, "", resourceId,
        ValueOf.ElementFileType.PHOTO_FRAME_SVG.type, index, "",
        false, outward, 0f, null, stayEffect, null, localData)

    override fun createContent(): Boolean {
        // Copied before loading, so localData gets the fill content even when loading then fails.
        localData.fillContent = fillContent
        var mSvg: SVG? = null
        val localFilePath = CacheMgr.getFileLocalFilePath(url)
        // A null result from load skips path building, but the method still returns true.
        mSvg = try {
            PathUtils.load(FileTools.getStringFromFile(localFilePath))
        } catch (e: Exception) {
            // an unreadable cached file is removed so it can be fetched again
            FileTools.delete(localFilePath)
            e.printStackTrace()
            return false
        }

        mSvg?.let {
            val paths = PathUtils.getPathsFormSvgRes(
                localData.viewbox.width().toInt(), localData.viewbox.height().toInt(), it)
            val newScaleMatrix = Matrix()
            val mSvgViewBox = PathUtils.getViewBox(it)
            val scaleX = outward.width / mSvgViewBox.width()
            val scaleY = outward.height / mSvgViewBox.height()
            // Taking the smaller factor keeps the aspect ratio: an outward of 200x100 over a
            // 400x400 view box gives 0.5 and 0.25, so paths scale by 0.25 into a 100x100 area.
            val scale = minOf(scaleX, scaleY)

            newScaleMatrix.postScale(scale, scale)
            paths.forEach { svgPath ->
                svgPath.path.transform(newScaleMatrix)
            }
            localData.paths = paths as ArrayList<SvgPath>
            // This is the SVG's own unscaled view box, not the scaled size of the paths.
            localData.svgViewPort = PathUtils.getViewBox(it)
        }


        return true
    }

    override var type: String  = ValueOf.ElementsType.photoFrame
}
