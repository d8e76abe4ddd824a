/*
 * Chart sprite model that carries chart type, style and data strings alongside the shared Sprite
 * fields, and reports content creation as successful without building anything.
 */
package com.jalvetec.laihuabase.model

import com.jalvetec.laihuabase.constants.ValueOf

data class ChartSprite(
    val chartType :String,
    val style :String,
    val data :String,
    override val fileType :Int,
    override val resourceId :String,

    override var zIndex :Int,
    override val category: String?,
    override var isLocal :Boolean = false,
    override var outward: Outward,
    override var startTime :Float,
    //入场效果
    override var enterEffect: TransformEffect?,
    //停留效果
    override val stayEffect: TransformEffect,
    //出场效果
    override var exitEffect : TransformEffect?,
    //本地数据
    @Transient override var localData: SpriteLocalData = SpriteLocalData()
) : Sprite() {
    /**
     * Fixed to the chart element type in the body, so it stays out of the constructor and out of
     * the data-class equality.
     */
    override var type : String = ValueOf.ElementsType.chart
    override fun createContent(): Boolean {
        return true
    }
}
