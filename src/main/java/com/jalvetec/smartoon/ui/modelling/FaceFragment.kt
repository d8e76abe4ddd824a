/*
 * Face part list that runs the base item drawing, then outlines the item whose file matches the
 * face part currently held by the edit view.
 */
package com.jalvetec.smartoon.ui.modelling

import android.graphics.Color
import android.view.View
import android.widget.ImageView

import com.jalvetec.framework.utils.function.round
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartData

class FaceFragment : AbsModellingListFragment() {

    override fun showItem(data: ModellingPartData, postion: Int, view: View) {
        super.showItem(data, postion, view)
        mEditView?.let {
            val part = it.getModellingData()[data.partName]
            // A match needs an entry for this part name with the same fileName. On a match the
            // item gets a bordered focus and its position is stored in mPosition. Otherwise it
            // gets a plain fill.
            if(part != null && part.fileName == data.fileName){
                view.findViewById<ImageView>(R.id.iv_focus).round(5f,Color.parseColor("#FCEFED"),1.5f,Color.parseColor("#adadad"))
                mPosition = postion
            }else{
                view.findViewById<ImageView>(R.id.iv_focus).round(5f,Color.parseColor("#FCEFED"))
            }
        }
    }
}
