/*
 * Contract for a set of drawable paths: setUp builds them and getLength gives their total length.
 */
package com.jalvetec.laihuabase.creative.drawable.path

interface Path {
    fun setUp()

    fun getLength(): Float
}
