/*
 * Per-track status checks for the UI. A track counts as playing or preparing only when it is
 * MusicManager's current track of its own kind and the shared state matches. Every other track
 * reads false.
 */
@file:JvmName("MusicManagerKt")

package com.jalvetec.smartoon.ui.creative.music

import com.jalvetec.business.creative.MusicData
import com.jalvetec.laihuabase.model.MediaMaterial

fun MediaMaterial.isPlaying(): Boolean {
    return this == MusicManager.playingMusic
        && MusicManager.mState == MusicManager.State.Playing
}

fun MediaMaterial.isPrepare(): Boolean {
    return this == MusicManager.playingMusic
        && MusicManager.mState == MusicManager.State.Prepare
}

fun MusicData.isPlaying(): Boolean {
    return this == MusicManager.playingLocalMusic
        && MusicManager.mState == MusicManager.State.Playing
}

fun MusicData.isPrepare(): Boolean {
    return this == MusicManager.playingLocalMusic
        && MusicManager.mState == MusicManager.State.Prepare
}
