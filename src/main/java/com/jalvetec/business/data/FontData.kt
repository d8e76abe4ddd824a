/*
 * Describes a font entry; its text fields accept null.
 */
package com.jalvetec.business.data

data class FontData(val id: String?,
                    val url: String?,
                    val userId: Long,
                    val fontUrl: String?,
                    val fileType: Int,
                    val title: String?) {
  /**
   * Adds a no-argument constructor that uses fixed defaults.
   */
  constructor(): this("","",0,"",-1,"")
}
