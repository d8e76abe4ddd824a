package com.jalvetec.business.data

/**
 * A splash or ad picture from the config, shown between startTime and endTime for duration seconds.
 */
data class SplashEntity(val androidUrl: String?, val startTime: String?, val endTime: String?, val duration: String?, val linkUrl: String?)
