/*
 * Holds a draft record; as a plain class, instances compare by identity.
 */
package com.jalvetec.business.data

class DraftData(
    val id: String,
    val userId: Long,
    val title: String,
    val projectId: String,
    val data: String,
    val thumbnailUrl: String,
    val date: Long,
    val style: Int
)
