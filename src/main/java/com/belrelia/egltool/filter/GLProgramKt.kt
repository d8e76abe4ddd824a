/*
 * Shared no-op Runnable, usable as an empty hook value.
 */
@file:JvmName("GLProgramKt")

package com.belrelia.egltool.filter

val emptyRunner = Runnable {  }
