package com.jalvetec.laihuabase.render.gif.data

/**
 * The modelling figure's actions; actionName names the action's GIF file.
 */
enum class Action(val actionName: String) {
    SAY_HELLO("say_hello"),
    ARROGANT("arrogant"),
    ENCOURAGE("encourage")
}
