package com.jalvetec.smartoon.ui.template

/**
 * Intent extra keys; sender and receiver must use these same strings.
 */
const val TEMPLATE_ID_KEY = "templateId"
const val TEMPLATE_INDEX_KEY = "index"
