/*
 * Gives the SideCircleDrawable base the midpoint of the right edge, between top-right (2,3) and
 * bottom-right (6,7).
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.graphics.PointF

class RightSideCircleDrawable : SideCircleDrawable() {
    override fun getCenterPoint(info: ControllerInfo): PointF {
        return PointF(
            (info.vertexs[2] + info.vertexs[6]) / 2, (info.vertexs[3] + info.vertexs[7]) / 2
        )
    }
}
