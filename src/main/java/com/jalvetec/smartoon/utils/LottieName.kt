/*
 * Holds the asset file name of the like animation as a constant.
 */
package com.jalvetec.smartoon.utils

interface LottieName {
    companion object {
        val LIKE = "like.json"
    }
}
