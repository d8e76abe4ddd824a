package com.jalvetec.business.data

import java.io.Serializable

/**
 * Where a banner, splash or push leads: type is one of ValueOf.BannerType, classifyID the target's id.
 */
data class BannerTypeData(val type: Int, val classifyID: String?, val linkUrl: String?) : Serializable
