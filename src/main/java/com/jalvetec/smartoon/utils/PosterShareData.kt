/*
 * Serializable cover file path and page name, read by the poster screen.
 */
package com.jalvetec.smartoon.utils

import java.io.Serializable

class PosterShareData(val cover: String, val pageName:String) : Serializable
