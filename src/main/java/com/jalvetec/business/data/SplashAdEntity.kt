/*
 * Has the same fields as SplashEntity in another order, all as nullable text.
 */
package com.jalvetec.business.data

data class SplashAdEntity(val androidUrl: String?, val startTime: String?, val linkUrl: String?, val endTime: String?, val duration: String?)
