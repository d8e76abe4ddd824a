package com.jalvetec.smartoon.ui.modelling.data

/**
 * A tab of the part editor with its two icons.
 */
data class ModellingTypeData(val part: ModellingPartType, val normalId: Int, val selectedId: Int)
