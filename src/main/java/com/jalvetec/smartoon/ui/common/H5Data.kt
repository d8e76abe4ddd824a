/*
 * A Serializable pair of a link's page type and an optional competition id.
 */
package com.jalvetec.smartoon.ui.common

import java.io.Serializable

data class H5Data(val type: String, val competitionId: String?) : Serializable
