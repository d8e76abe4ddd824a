package com.jalvetec.business.data

/**
 * The running competition's settings; the flags are 1 when on.
 */
data class CompetitionInfo(
    val promotionId: Int,
    val canvassUrl: String,
    val promDetailLinkto: String,
    val voteStartTime: String,
    val vote: Int?,
    val submit: Int?,
    val end: Int?,
    val hasApply: Int?,
    val titleOfShare: String?,
    val descriptionOfShare: String?,
    val titleOfCanvass: String?,
    val descriptionOfCanvass: String?
)
