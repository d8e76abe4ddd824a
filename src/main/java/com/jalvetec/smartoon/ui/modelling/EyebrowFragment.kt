/*
 * Eyebrow part list whose items show the focus state and then the extra item view.
 */
package com.jalvetec.smartoon.ui.modelling

import android.view.View

import com.jalvetec.smartoon.ui.modelling.data.ModellingPartData

class EyebrowFragment : AbsModellingListFragment() {

    override fun showItem(data: ModellingPartData, postion: Int, view: View) {
        showFocus(data,postion,view)
        showExtendItem(data, postion, view)
    }
}
