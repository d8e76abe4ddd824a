/*
 * Places the side circle at the midpoint between the first vertex (vertexs 0,1) and the second
 * vertex (vertexs 2,3).
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.graphics.PointF

/**
 * 控制框顶边中点上的缩放圆圈
 */
class TopSideCircleDrawable : SideCircleDrawable() {

    override fun getCenterPoint(info: ControllerInfo): PointF {
        return PointF((info.vertexs[0] + info.vertexs[2]) / 2f, (info.vertexs[1] + info.vertexs[3]) / 2f)
    }
}
