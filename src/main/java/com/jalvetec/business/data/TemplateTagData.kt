/*
 * Both tag and its name are nullable, so readers must handle a missing tag.
 */
package com.jalvetec.business.data

import java.io.Serializable

/**
 * A template's tag; its name holds one or more tags separated by commas.
 */
data class TemplateTagData(val tag: Tag?) : Serializable {
    data class Tag(val name: String?) : Serializable
}
