package com.jalvetec.laihuabase.creative.renderer

private const val SCENE_TRANSFORM_DURATION = 1000

/**
 * Half of the scene transform duration, kept consistent with it.
 */
private const val HALF_SCENE_TRANSFORM_DURATION = 500
