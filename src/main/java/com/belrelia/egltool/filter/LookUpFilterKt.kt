/*
 * Builds the fairy-tale filter as a LookUpFilter over its image asset.
 */
@file:JvmName("LookUpFilterKt")

package com.belrelia.egltool.filter

import android.content.Context

fun newFairytaleFilter(context: Context): FilterProgram = LookUpFilter(context, "filter/fairy_tale.png")
