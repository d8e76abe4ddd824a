/*
 * Playback states passed to the widget's state-change listener.
 */
package com.jalvetec.smartoon.ui.common.widget

enum class PreviewState {
    PLAYING, PAUSE, END
}
