/*
 * Turns a cached SVG file into drawable paths for one sprite and stores them in localData.
 * createContent reads the file, builds paths against localData.viewbox and records the length of
 * each stroked path. It then scales every path uniformly to fit the outward box and saves the
 * paths and the SVG's viewport. The secondary constructor fills defaults: an empty color and
 * category, start time 0, a write enter effect of 0.5, and no exit effect.
 */
package com.jalvetec.laihuabase.model

import android.graphics.Matrix
import android.graphics.PathMeasure
import android.graphics.RectF
import com.jalvetec.androidsvg.SVG
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.svg.PathUtils
import com.jalvetec.laihuabase.svg.SvgPath
import kotlin.math.min

/**
 *@Des 描述：svg 元素
 */
data class SvgSprite(val url: String,
                          val color: String,
                          override val resourceId: String,
                          override val fileType: Int,
                          override var zIndex: Int,
                          override var isLocal:Boolean=false,
                          override val category: String?,
                          override var outward: Outward,
                          override var startTime: Float,
                          override var enterEffect: TransformEffect?,
                          override val stayEffect: TransformEffect,
                          override var exitEffect: TransformEffect?,
                          @Transient override var localData: SpriteLocalData=SpriteLocalData()):Sprite(){
    override var type: String=ValueOf.ElementsType.svg
    /**
     * Builds a sprite that is not local and starts at time 0, with the write effect as its
     * entrance and no exit effect.
     */
    constructor(url: String,
                resourcesId: String,
                fileType: Int,
                outward: Outward,
                index: Int,
                stayEffect: TransformEffect,
                localData: SpriteLocalData) : this(url, "", resourcesId, fileType, index,false, "",
            outward, 0f, TransformEffect(ValueOf.ElementsAniType.write, 0.5f, "", null), stayEffect, null,localData)
    override fun createContent(): Boolean {
        val filePath= CacheMgr.getFileLocalFilePath(url)
        var svg: SVG?=null
        try {
            // Any exception while reading or parsing deletes the cached file and returns false. A
            // null result from load skips the apply block and still returns true, leaving
            // localData untouched.
            svg = PathUtils.load(FileTools.getStringFromFile(filePath))
        }catch (e:Exception){
            //文件错误，删除本地文件
            FileTools.delete(filePath)
            e.printStackTrace()
            return false
        }
        svg?.apply {
            // The paths are sized from localData.viewbox, so that viewbox must be filled in before
            // this call.
            var paths = PathUtils.getPathsFormSvgRes(localData.viewbox.width().toInt(), localData.viewbox.height().toInt(), this)
            var pathMeasure= PathMeasure()
            paths.forEach {
                // Only stroked paths get a length. It is measured before the scaling below, so it
                // is in unscaled SVG units.
                if(it.strokePaint!=null){
                    pathMeasure.setPath(it.path,false)
                    it.setLength(pathMeasure.length)
                }
            }
            var matrix = Matrix()
            var viewRect = PathUtils.getViewBox(this)
            val scaleWidth = outward.width / viewRect.width()
            val scaleHeight = outward.height/ viewRect.height()
            // Taking the smaller ratio keeps the aspect ratio. For example, an outward box of
            // 200x100 and a viewBox of 100x100 give ratios 2 and 1, so the scale is 1 and the
            // paths fit 100x100.
            val scaleSize = min(scaleWidth, scaleHeight)
            matrix.postScale(scaleSize,scaleSize)
            paths.forEach { it.path.transform(matrix) }
            localData.paths= paths as ArrayList<SvgPath>
            localData.svgViewPort=PathUtils.getViewBox(this)
        }
        return true
    }
}
