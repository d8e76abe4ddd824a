/*
 * Builds sprites and places them on the scene canvas. newSprite shrinks an asset to fit the
 * layout, centres it and passes the parts to a builder the caller supplies. generateTextSprite
 * centres a text box, whose size can come from generateTextViewBox, within the template
 * resolution. copySpriteAttribute copies timing, effects, flip and placement from one sprite to
 * its replacement. These helpers read shared state from SceneEntitySetMgr (scene duration, sprite
 * count, template resolution), so that state must be set before they are called.
 */
package com.jalvetec.smartoon.ui.creative

import android.graphics.Matrix
import android.graphics.RectF
import android.text.TextPaint

import com.jalvetec.framework.utils.MatrixUtils
import com.jalvetec.framework.utils.function.measureText
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Font
import com.jalvetec.laihuabase.model.Outward
import com.jalvetec.laihuabase.model.Resolution
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteLocalData
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.TransformEffect
import com.jalvetec.smartoon.ui.creative.edit.IEditCallback
import com.orhanobut.logger.Logger
import kotlin.math.min

/**
 * Hides the replace button before handing the sprite over; with a null callback the sprite is only
 * changed, never added.
 */
fun addTextSprite(textSprite:TextSprite,iCreativeView:IEditCallback?,fileType:Int){
    textSprite.localData.showReplaceBtn = false
    textSprite.fileType = fileType
    iCreativeView?.addMaterial(textSprite)
}

fun copySpriteAttribute(oldSprite:Sprite,newSprite:Sprite){
    newSprite.enterEffect = oldSprite.enterEffect?.copy()
    newSprite.exitEffect = oldSprite.exitEffect?.copy()
    newSprite.startTime = oldSprite.startTime
    newSprite.outward.isFlipped = oldSprite.outward.isFlipped
    newSprite.localData.endTime = oldSprite.localData.endTime
    // Only the X scale is read and used for both axes. Example: old viewbox 200x100 at scale 1.5
    // is 300x150 on screen; for a new viewbox of 100x100, ratio = min(3, 1.5) = 1.5, so the new
    // sprite fits inside the old box and keeps its own aspect.
    val scale = MatrixUtils.getScaleX(oldSprite.localData.matrix)
    //获取旧sprite缩放后框框的宽度
    val scaleWidth = oldSprite.localData.viewbox.width() * scale
    //获取旧sprite缩放后框框的高度
    val scaleHeight = oldSprite.localData.viewbox.height() * scale
    //计算新sprite的缩放比例
    val ratio = min(scaleWidth / newSprite.localData.viewbox.width(),
            scaleHeight / newSprite.localData.viewbox.height())
    val values = FloatArray(9)
    oldSprite.localData.matrix.getValues(values)
    val currentLeftTopPoint = FloatArray(2)
    MatrixUtils.getLeftTopVertex(currentLeftTopPoint,oldSprite.localData.matrix)
    // Maps the viewbox corner (width, height) through the affine entries of the old matrix. The
    // midpoint of this point and the mapped top-left is the on-screen centre, and it stays correct
    // under rotation.
    val currentRightBottomPoint = floatArrayOf(values[0] * oldSprite.localData.viewbox.width() +
            values[1] * oldSprite.localData.viewbox.height() + values[2],
            values[3] * oldSprite.localData.viewbox.width() +
                    values[4] * oldSprite.localData.viewbox.height() + values[5])
    val currentCenterPoint = floatArrayOf((currentLeftTopPoint[0] + currentRightBottomPoint[0]) / 2,
            (currentLeftTopPoint[1] + currentRightBottomPoint[1]) / 2)
    // Translating first puts the new viewbox centre on the old centre. Scaling and rotating about
    // that point afterwards keeps it fixed.
    val newMatrix = Matrix()
    newMatrix.postTranslate(currentCenterPoint[0] - newSprite.localData.viewbox.width() / 2,
            currentCenterPoint[1] - newSprite.localData.viewbox.height() / 2)
    newMatrix.postScale(ratio,ratio,currentCenterPoint[0],currentCenterPoint[1])
    newMatrix.postRotate(oldSprite.localData.rotate,currentCenterPoint[0],currentCenterPoint[1])
    newSprite.localData.matrix = newMatrix
    newSprite.localData.rotate = oldSprite.localData.rotate
    newSprite.localData.isFirstAdd = false
}
/**
 * Shrinks only; smaller assets keep their size. Example: layout 720x1280, source 800x1000 gives
 * assetScale 512/1000 = 0.512, a size of 409x512, left 155.5 and top 384.
 */
inline fun <T:Sprite> newSprite(srcWidth: Int,
                                srcHeight: Int,
                                resolution: Resolution = Resolution(720f,1280f),
                                builder:(Outward,TransformEffect,SpriteLocalData, Int) -> T) : T{
    val layoutWidth = resolution.width
    val layoutHeight = resolution.height
    Logger.t("CreateFragment").d("layoutWidth = %f layoutHeight = %f",layoutWidth,layoutHeight)
    val assetScale = (layoutHeight * 2 / 5) / srcHeight.toFloat()

    Logger.t("CreateFragment").d("srcWidth = %d srcHeight = %d",srcWidth,srcHeight)
    var width = srcWidth
    var height = srcHeight

    if (assetScale < 1){
        width = (width * assetScale).toInt()
        height = (height * assetScale).toInt()
    }
    Logger.t("CreateFragment").d("width = %d height = %d",width,height)
    val left = (layoutWidth - width) / 2f
    val top = (layoutHeight - height) / 2f
    val viewbox = RectF(0F, 0F, width.toFloat(), height.toFloat())
    val localData = SpriteLocalData()
    val matrix = Matrix()
    Logger.t("CreateFragment").d("left = %f top = %f",left,top)
    matrix.postTranslate(left, top)
    localData.matrix = matrix
    localData.viewbox = viewbox
    localData.endTime = SceneEntitySetMgr.mScene.duration

    val transformEffect = TransformEffect("", SceneEntitySetMgr.mScene.duration)

    // The outward box matches the translation and viewbox just set, so both describe the same
    // placement.
    val outward = Outward(left, top, viewbox.width(), viewbox.height(), 0f, 1,false)
    Logger.t("CreateFragment").d("Sprite width => %f height => %f origin width => %d origin height => %d",
            outward.width,outward.height,srcWidth,srcHeight)
    // The scene's current sprite count is passed as the last builder argument.
    return builder(outward,transformEffect,localData,SceneEntitySetMgr.mScene.sprites.size)
}

/**
 * Centres the given box in the template resolution, not the layout used by newSprite. Only the
 * size and colour of the font are set; its other text fields are empty.
 */
fun generateTextSprite(content:String,viewBox:RectF,hexColor:String,size:Int):TextSprite{
    val templateHeight = SceneEntitySetMgr.mTemplateModel.resolution.height
    val templateWidth = SceneEntitySetMgr.mTemplateModel.resolution.width
    val x = (templateWidth - viewBox.width()) / 2f
    val y = (templateHeight - viewBox.height()) / 2f
    val localData = SpriteLocalData()
    localData.endTime =  SceneEntitySetMgr.mScene.duration
    val matrix = Matrix()
    matrix.postTranslate(x,y)
    localData.matrix = matrix
    localData.viewbox = viewBox

    val outward = Outward(x,y,viewBox.width(),viewBox.height(),0f,1,false)

    val font = Font("",size.toFloat(),hexColor,"","","","","","")

    val textSprite =  TextSprite(content,font,outward, SceneEntitySetMgr.mScene.sprites.size,localData)
    return  textSprite
}

/**
 * The box starts at the origin. Its width and height are the first two values from measureText.
 */
fun generateTextViewBox(content:String,paint:TextPaint,defWidth:Int):RectF{
    val textPair = content.measureText(defWidth,paint)
    return RectF(0f,0f,textPair[0].toFloat(),textPair[1].toFloat())

}
