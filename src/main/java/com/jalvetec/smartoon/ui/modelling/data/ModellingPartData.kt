package com.jalvetec.smartoon.ui.modelling.data

/**
 * One chosen part: its image is modelling/<male|female>/static/<partName>/<fileName>.png.
 * index is the part's layer in the drawing order.
 */
data class ModellingPartData(val sex: Int, val partName: String, val fileName: String, val index: Int = 0)
