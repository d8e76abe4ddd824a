/*
 * Gives the SideCircleDrawable base the midpoint of the bottom edge, between bottom-left (4,5) and
 * bottom-right (6,7).
 */
package com.jalvetec.laihuabase.creative.widget.controller

import android.graphics.PointF

class BottomSideCircleDrawable : SideCircleDrawable() {
    override fun getCenterPoint(info: ControllerInfo): PointF {
        return PointF(
            (info.vertexs[4] + info.vertexs[6]) / 2, (info.vertexs[5] + info.vertexs[7]) / 2
        )
    }
}
