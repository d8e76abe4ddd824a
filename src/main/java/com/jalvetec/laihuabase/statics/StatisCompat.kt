/*
 * Each overload logs an analytics event under the eventU tag, then hands it to StatisHelper; the
 * argument type picks which StatisHelper method is called.
 */
package com.jalvetec.laihuabase.statics

import com.orhanobut.logger.Logger

private const val TAG = "eventU"

fun eventU(eventName: String?) {
    Logger.t(TAG).d("eventU $eventName : ")
    StatisHelper.onEvent(eventName)
}

fun eventU(eventName: String?, params: HashMap<String, String>) {
    Logger.t(TAG).d("eventU $eventName and params is $params: ")
    StatisHelper.onEvent(eventName, params as Map<String, String>)
}

fun eventU(eventName: String?, label: String?) {
    Logger.t(TAG).d("eventU $eventName and labels is $label: ")
    StatisHelper.onEvent(eventName, label)
}

fun eventU(eventName: String?, res: Boolean) {
    Logger.t(TAG).d("eventU $eventName and res is $res: ")
    StatisHelper.onEventAddResult(eventName, res)
}

fun eventU(eventName: String?, values: Int) {
    Logger.t(TAG).d("eventU $eventName and values is $values: ")
    // Passes null as the middle argument, so only the name and the integer value reach
    // onEventValue.
    StatisHelper.onEventValue(eventName, null, values)
}
