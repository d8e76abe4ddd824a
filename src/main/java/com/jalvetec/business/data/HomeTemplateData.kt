/*
 * Groups three TemplateData lists under an id and a name.
 */
package com.jalvetec.business.data

import java.io.Serializable

/**
 * Java serialization of this object fails unless each list and its TemplateData elements are
 * serializable too.
 */
data class HomeTemplateData(var id: Int,
                            var name: String,
                            var hotSearch: Int,
                            var isShowMore: Int,
                            var acrossTemplates: List<TemplateData>,
                            var verticalTemplates: List<TemplateData>,
                            var data:List<TemplateData>) : Serializable {

}
