package com.jalvetec.smartoon.ui.creative.fragment

/**
 * Local switches of the material panel.
 */
object MaterialLocalSetting {
    // The stock pictures tab (PictureElementFragment) is offered.
    val hasImageMaterial = true
}
