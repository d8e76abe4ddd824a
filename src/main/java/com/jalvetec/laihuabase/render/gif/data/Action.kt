/*
 * GifRender builds asset folders from the ordinal and output file names from actionName, so the
 * order of entries matters.
 */
package com.jalvetec.laihuabase.render.gif.data

/**
 * The modelling figure's actions; actionName names the action's GIF file (action<N>, as the downloaded character files are named).
 */
enum class Action(val actionName: String) {
    SAY_HELLO("action0"),
    ARROGANT("action1"),
    ENCOURAGE("action2")
}
