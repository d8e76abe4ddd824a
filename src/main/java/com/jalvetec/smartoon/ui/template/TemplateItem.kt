/*
 * Pairs a payload with an integer view type for list display.
 */
package com.jalvetec.smartoon.ui.template

data class TemplateItem<T>(val type: Int, val data: T)
