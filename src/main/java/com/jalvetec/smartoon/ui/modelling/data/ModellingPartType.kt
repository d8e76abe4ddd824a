/*
 * Each partName also matches a ModellingRole property, e.g. EYEBROW to eyebrow.
 */
package com.jalvetec.smartoon.ui.modelling.data

/**
 * partName is the key in modelling.json and the folder name of the part's images in the assets.
 */
enum class ModellingPartType(val partName: String) {
    HAIR("hair"),
    BODY("body"),
    FACE("face"),
    EYEBROW("eyebrow"),
    EYE("eye"),
    NOSE("nose"),
    MOUTH("mouth"),
    GLASSES("glasses"),
    CLOTHES("clothes"),
    TROUSERS("trousers"),
    SHOES("shoes")
}
