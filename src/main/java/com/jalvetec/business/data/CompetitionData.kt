package com.jalvetec.business.data

/**
 * A work the user entered in the competition, with its review state.
 */
data class CompetitionData(
    val id: String,
    val title: String?,
    val number: Int,
    val votes: Int,
    val workUrl: String?,
    val workThumbnailUrl: String?,
    val userInfo: UserInfo?,
    val isCompetition: Boolean,
    val isRefuse: Boolean
)
