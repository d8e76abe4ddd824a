package com.jalvetec.business.data

/**
 * What the user set on a custom share page: logo, cover, link button and slogan.
 */
data class CustomShareData(var logoUrl: String?, var coverUrl: String?, var link: LinkButtonData?, var slogan: Slogan?)
