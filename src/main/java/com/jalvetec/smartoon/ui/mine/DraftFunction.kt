/*
 * Parses template JSON into a TemplateModel with a Gson instance that uses SpriteConverter for
 * Sprite fields. A parsed model then goes through adapterTemplateFromiOS before it is returned.
 * Null input, or JSON that gives a null model, skips that step.
 */
package com.jalvetec.smartoon.ui.mine

import com.google.gson.GsonBuilder
import com.jalvetec.laihuabase.creative.adapterTemplateFromiOS
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteConverter
import com.jalvetec.laihuabase.model.TemplateModel

fun parseJsonTemplateModel(jsonString: String?) : TemplateModel? {
    if (jsonString != null) {
        val gson = GsonBuilder().registerTypeAdapter(Sprite::class.java, SpriteConverter()).serializeSpecialFloatingPointValues().create()
        val model = gson.fromJson(jsonString, TemplateModel::class.java)
        model?.let { adapterTemplateFromiOS(it) }
        return model
    }
    return null
}
