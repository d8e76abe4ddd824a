/*
 * Shows each mouth item by calling showFocus first and then showExtendItem with the same
 * arguments.
 */
package com.jalvetec.smartoon.ui.modelling

import android.view.View
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartData

class MouthFragment : AbsModellingListFragment() {

    override fun showItem(data: ModellingPartData, postion: Int, view: View) {
        showFocus(data, postion, view)
        showExtendItem(data, postion, view)
    }
}
