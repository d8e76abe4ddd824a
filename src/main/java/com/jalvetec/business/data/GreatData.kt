package com.jalvetec.business.data

import java.io.Serializable

/**
 * The user's like of the item with this id.
 */
data class GreatData(val id: String) : Serializable
