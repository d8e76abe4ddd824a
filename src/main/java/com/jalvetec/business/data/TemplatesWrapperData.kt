/*
 * Both add methods append in place to the lists given to the constructor. Repeated calls keep
 * growing those lists, and duplicates are kept.
 */
package com.jalvetec.business.data

/**
 * The template tab: its sections and the templates the user liked.
 */
data class TemplatesWrapperData(val data: ArrayList<HomeTemplateData>, val favoritesTemplate: ArrayList<TemplateData>) {
    fun addTempletes(sections: List<HomeTemplateData>) {
        data.addAll(sections)
    }

    fun addFavoritesTemplate(templates: List<TemplateData>) {
        favoritesTemplate.addAll(templates)
    }
}
