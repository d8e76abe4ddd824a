/*
 * The college home's banners and its categorys, read together.
 */
package com.jalvetec.business.data

import com.jalvetec.laihuabase.model.CollegeCategory

data class CollegeHomeData(val banners: ArrayList<BannerData>, val categorys: ArrayList<CollegeCategory>)
