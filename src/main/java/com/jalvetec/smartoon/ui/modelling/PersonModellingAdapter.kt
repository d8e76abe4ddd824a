/*
 * Supplies one editor page per entry of datas. Each page is a list fragment set up with that
 * entry's part, the adapter's sex and the shared edit callback. Seven part types map to their own
 * subclasses, and the rest use the base list fragment. Item ids are offset by sex, so pages built
 * for one sex are not reused for the other.
 */
package com.jalvetec.smartoon.ui.modelling

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartType
import com.jalvetec.smartoon.ui.modelling.data.ModellingTypeData
import com.jalvetec.smartoon.ui.modelling.data.SexType

class PersonModellingAdapter(
        mFragmentManager: FragmentManager,
        val datas: List<ModellingTypeData>,
        val sex: SexType,
        val callback: IEditCallback
) : FragmentPagerAdapter(mFragmentManager) {

    override fun getItem(position: Int): Fragment {
        // A new fragment is built on each call; the pager only calls this when it holds no
        // fragment for the item id.
        return when (datas[position].part) {
            ModellingPartType.NOSE -> {
                NoseFragment().setModellingPartType(datas[position].part).setSex(sex).bindCreativeView(callback)
            }
            ModellingPartType.EYE -> {
                EyeFragment().setModellingPartType(datas[position].part).setSex(sex).bindCreativeView(callback)
            }
            ModellingPartType.EYEBROW -> {
                EyebrowFragment().setModellingPartType(datas[position].part).setSex(sex).bindCreativeView(callback)
            }
            ModellingPartType.MOUTH -> {
                MouthFragment().setModellingPartType(datas[position].part).setSex(sex).bindCreativeView(callback)
            }
            ModellingPartType.CLOTHES ->{
                ClothesFragment().setModellingPartType(datas[position].part).setSex(sex).bindCreativeView(callback)
            }
            ModellingPartType.TROUSERS -> {
                TrousersFragment().setModellingPartType(datas[position].part).setSex(sex).bindCreativeView(callback)
            }
            ModellingPartType.SHOES -> {
                ShoesFragment().setModellingPartType(datas[position].part).setSex(sex).bindCreativeView(callback)
            }
            else -> {
                // Covers BODY, FACE, GLASSES and HAIR.
                AbsModellingListFragment().setModellingPartType(datas[position].part).setSex(sex).bindCreativeView(callback)

            }
        }
    }

    override fun getCount(): Int {
        return datas.size
    }

    override fun getItemId(position: Int): Long {
        // Position 2 with a sex value of 1 gives id 102. Ids stay distinct across sexes while
        // datas holds fewer than 100 entries.
        return (position + sex.value * 100).toLong()
    }
}
