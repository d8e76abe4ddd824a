/*
 * Lets part lists store the chosen part and read back the current selection map from the editor.
 */
package com.jalvetec.smartoon.ui.modelling

import com.jalvetec.smartoon.ui.modelling.data.ModellingPartData

interface IEditCallback {

    //保存当前编辑状态的模型配置
    fun setPart(data : ModellingPartData)

    /**
     * FaceFragment looks up an entry in this map by partName and compares its fileName to decide
     * which item to outline.
     */
    fun getModellingData():HashMap<String, ModellingPartData>

}
