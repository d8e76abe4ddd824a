package com.jalvetec.laihuabase.render

/**
 * Resolves to the simple class name of RenderingService, shared as the log tag across this
 * package.
 */
val TAG = RenderingService::class.java.simpleName
