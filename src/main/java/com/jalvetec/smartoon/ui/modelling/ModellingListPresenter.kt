/*
 * Loads the character-part catalogue from a bundled JSON asset and hands the view the list for one
 * sex and part. The parsed tree sits in a companion field, so the first presenter reads and parses
 * the asset and later ones reuse it. loadData picks the gender branch, then the part list, and
 * passes it to the view synchronously.
 */
package com.jalvetec.smartoon.ui.modelling

import android.content.Context
import com.google.gson.Gson
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartData
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartType
import com.jalvetec.smartoon.ui.modelling.data.ModellingRoleGroup
import com.jalvetec.smartoon.ui.modelling.data.SexType
import com.orhanobut.logger.Logger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

class ModellingListPresenter(context: Context, var view: ModellingListView) : BasePresenter() {

    companion object {
        /**
         * Shared by all presenters for the life of the process. It stays null if loading fails,
         * and the next presenter tries again.
         */
        var sDataGroup: ModellingRoleGroup? = null
    }

    init {
        try {
            if (sDataGroup == null) {
                val json = getJson(context, "modelling/modelling.json")
                sDataGroup = Gson().fromJson<ModellingRoleGroup>(json, ModellingRoleGroup::class.java)
            }
        } catch (e: Throwable) {
            Logger.t(TAG).e(e, e.message ?: "")
        }

    }

    interface ModellingListView {
        fun loadDataSuccess(data: List<ModellingPartData>)
        fun loadDataFailure(throwable: Throwable)
    }

    fun loadData(sex: SexType, part: ModellingPartType) {
        // With no catalogue loaded, nothing is passed to the view, neither success nor failure.
        sDataGroup?.let {
            // Any sex other than MALE reads the female branch.
            val datas = if (sex == SexType.MALE) {
                // This when is used as a value, so it must cover every ModellingPartType; adding a
                // constant needs a branch here and in the female branch below.
                when (part) {
                    ModellingPartType.BODY -> it.male.body
                    ModellingPartType.EYE -> it.male.eye
                    ModellingPartType.EYEBROW -> it.male.eyebrow
                    ModellingPartType.FACE -> it.male.face
                    ModellingPartType.GLASSES -> it.male.glasses
                    ModellingPartType.HAIR -> it.male.hair
                    ModellingPartType.CLOTHES -> it.male.clothes
                    ModellingPartType.MOUTH -> it.male.mouth
                    ModellingPartType.NOSE -> it.male.nose
                    ModellingPartType.SHOES -> it.male.shoes
                    ModellingPartType.TROUSERS -> it.male.trousers
                }
            } else {
                when (part) {
                    ModellingPartType.BODY -> it.female.body
                    ModellingPartType.EYE -> it.female.eye
                    ModellingPartType.EYEBROW -> it.female.eyebrow
                    ModellingPartType.FACE -> it.female.face
                    ModellingPartType.GLASSES -> it.female.glasses
                    ModellingPartType.HAIR -> it.female.hair
                    ModellingPartType.CLOTHES -> it.female.clothes
                    ModellingPartType.MOUTH -> it.female.mouth
                    ModellingPartType.NOSE -> it.female.nose
                    ModellingPartType.SHOES -> it.female.shoes
                    ModellingPartType.TROUSERS -> it.female.trousers
                }
            }
            view.loadDataSuccess(datas)
        }
    }

    @Throws(IOException::class)
    private fun getJson(context: Context, fileName: String): String {
        val stringBuilder = StringBuilder()
        val assetManager = context.assets
        val bf = BufferedReader(InputStreamReader(
                assetManager.open(fileName), "UTF-8"))
        // readLine drops line endings, so lines are joined with nothing between them. JSON stays
        // valid because it allows no raw newlines inside strings.
        var line = bf.readLine()
        while (line != null) {
            stringBuilder.append(line)
            line = bf.readLine()
        }
        bf.close()

        return stringBuilder.toString()
    }
}
