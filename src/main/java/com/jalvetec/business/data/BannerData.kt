/*
 * A banner's title, image url and link url, serializable for Bundles.
 */
package com.jalvetec.business.data

import java.io.Serializable

data class BannerData(val title: String?, val bannerUrl: String?, val linkUrl: String?) : Serializable
