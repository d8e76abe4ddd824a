package com.jalvetec.business.data

/**
 * A template's project, as JSON text.
 */
data class TemplateJsonData(val data: String)
