/*
 * Pools CreativeElementView instances for MaterialLayout: addCache stores each view at most once,
 * and getViewFromCache pops the most recently added view or builds a new one when the pool is
 * empty.
 */
package com.jalvetec.smartoon.ui.creative.material

import android.content.Context

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.widget.CreativeElementView

class MaterialViewCahce{

    val viewCache = mutableListOf<CreativeElementView>()

    fun getViewFromCache(context: Context, viewType:String): CreativeElementView {
        if (viewCache.isEmpty()) {
            return createBaseView(context,viewType)
        } else {
            val size = viewCache.size
            // A pooled view is returned whatever viewType asks for, since every supported type
            // builds this same view class.
            return viewCache.removeAt(size - 1)//viewCache pop
        }
    }

    fun addCache(viewType: String, view: CreativeElementView) {
        if (!viewCache.contains(view)) {
            viewCache.add(view)
        }
    }

    private fun createBaseView(context: Context,viewType: String): CreativeElementView {
        when(viewType){
            ValueOf.ElementsType.lottie, ValueOf.ElementsType.image,
            ValueOf.ElementsType.svg, ValueOf.ElementsType.video,
            ValueOf.ElementsType.photoFrame, ValueOf.ElementsType.GIF,
            ValueOf.ElementsType.MODELLING, ValueOf.ElementsType.text ->{
               return   CreativeElementView(context)
            }

            else ->{
                // Unknown types throw only when the pool is empty and a new view must be built.
                throw IllegalArgumentException("不支持的类型！")
            }
        }

    }
}
