/*
 * Holds one lesson video's id and name, plus videoUrl, its address; both name and videoUrl may be
 * null.
 */
package com.jalvetec.business.data

data class LessonsVideoInfoData(val id: String, val name: String?, val videoUrl: String?)
