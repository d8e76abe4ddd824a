package com.jalvetec.business.data

/**
 * The material count of one element type; nothing in the app reads it yet.
 */
class ElementNumData
