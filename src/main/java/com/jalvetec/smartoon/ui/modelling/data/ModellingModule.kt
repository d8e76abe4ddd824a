package com.jalvetec.smartoon.ui.modelling.data

/**
 * A finished character: its sex and the parts it wears, saved as the user's modelling.json.
 */
data class ModellingModule(val sex: Int, val parts: List<ModellingPartData>)
