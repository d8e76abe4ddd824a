package com.jalvetec.business.data

import java.io.Serializable

/**
 * Wraps a style id as a Serializable, so it can be put into an Intent or a Bundle.
 */
data class TemplateStyle(val styleId: Int) : Serializable
