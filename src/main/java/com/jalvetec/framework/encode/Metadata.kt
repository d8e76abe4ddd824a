package com.jalvetec.framework.encode

import java.util.Calendar

class Metadata {

    var author: String? = null
    var title: String? = null

    var date: String? = null

    var copyright = "This video created by Example Studio"


    init {
        // Captures the creation time once, in Date.toString() format, not the time the file is
        // encoded.
        date = Calendar.getInstance().time.toString()
    }

}
