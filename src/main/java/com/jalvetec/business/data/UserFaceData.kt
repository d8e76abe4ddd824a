package com.jalvetec.business.data

/**
 * The user's face model: url of its JSON, and gifUrl, a JSON object of action name to gif address.
 */
data class UserFaceData(val url: String?, val gifUrl: String)
