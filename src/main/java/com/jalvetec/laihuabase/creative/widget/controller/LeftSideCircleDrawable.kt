/*
 * Gives the SideCircleDrawable base the midpoint of the left edge, between top-left (0,1) and
 * bottom-left (4,5).
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.graphics.PointF

class LeftSideCircleDrawable : SideCircleDrawable() {
    override fun getCenterPoint(info: ControllerInfo): PointF {
        return PointF(
            (info.vertexs[0] + info.vertexs[4]) / 2, (info.vertexs[1] + info.vertexs[5]) / 2
        )
    }
}
