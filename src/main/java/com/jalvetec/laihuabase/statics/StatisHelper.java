/*
 * Wraps MobclickAgent so callers report sessions, pages, events and profile sign-in through one
 * class. Page tracking shares the static sPageName: onPageStart closes the page recorded there
 * before starting a new one, and onPageEnd ends a page only when its name matches. Event methods
 * drop blank event ids and send them with the application obtained from Injection.
 */
package com.jalvetec.laihuabase.statics;

import android.content.Context;

import com.jalvetec.framework.inject.Injection;
import com.jalvetec.framework.utils.LhStringUtils;
import com.orhanobut.logger.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class StatisHelper {

    private static final String TAG = StatisHelper.class.getSimpleName();
    /**
     * Name of the page currently started; empty means no page is open.
     */
    private static String sPageName = "";

    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void onPageStart(String pageName) {
        if (LhStringUtils.INSTANCE.isBlank(pageName))
            return;
        // Closes an unended page first, so starting B while A is open sends onPageEnd(A), then
        // onPageStart(B).
        if (!sPageName.isEmpty()) {
            MobclickAgent.onPageEnd(sPageName);
        }
        Logger.t(TAG).d("onPageStart pageName is " + pageName);
        sPageName = pageName;
        MobclickAgent.onPageStart(pageName);
    }

    public static void onPageEnd(String pageName) {
        if (LhStringUtils.INSTANCE.isBlank(pageName))
            return;
        Logger.t(TAG).d("onPageEnd pageName is " + pageName);
        // Other names are ignored: after start A, then start B (which ends A), a call to
        // onPageEnd(A) sends nothing and B stays open.
        if (pageName.equals(sPageName)) {
            MobclickAgent.onPageEnd(pageName);
            sPageName = "";
        }
    }

    public static void onEvent(String eventId) {
        if (LhStringUtils.INSTANCE.isBlank(eventId))
            return;
        MobclickAgent.onEvent(Injection.getAppInject().getApplication(), eventId);
    }

    public static void onEvent(String eventId, String label) {
        if (LhStringUtils.INSTANCE.isBlank(eventId))
            return;
        MobclickAgent.onEvent(Injection.getAppInject().getApplication(), eventId, LhStringUtils.INSTANCE.getString(label, ""));
    }

    public static void onEvent(String eventId, Map<String, String> map) {
        if (LhStringUtils.INSTANCE.isBlank(eventId))
            return;
        Logger.t(TAG).d("onEvent" + eventId + " and params is " + map.toString());
        MobclickAgent.onEvent(Injection.getAppInject().getApplication(), eventId, map);
    }

    public static void onEventAddResult(String eventId, boolean result) {
        if (LhStringUtils.INSTANCE.isBlank(eventId))
            return;
        // Maps result onto the success or failure label, so one event id carries both outcomes.
        MobclickAgent.onEvent(Injection.getAppInject().getApplication(), eventId, result ? StaticConstant.LABEL_SUCCEED : StaticConstant.LABEL_FAILED);
    }

    public static void onEventValue(String eventId, Map<String, String> map, int value) {
        if (LhStringUtils.INSTANCE.isBlank(eventId))
            return;
        MobclickAgent.onEventValue(Injection.getAppInject().getApplication(), eventId, map, value);
    }

    public static void onEventValue(String eventId, Map<String, String> map, long value) {
        if (LhStringUtils.INSTANCE.isBlank(eventId))
            return;
        // The narrowing cast keeps only the low 32 bits, so 2147483648L arrives as -2147483648.
        MobclickAgent.onEventValue(Injection.getAppInject().getApplication(), eventId, map, (int) value);
    }

    public static void onProfileSignIn(String userId) {
        MobclickAgent.onProfileSignIn(userId);
    }

    public static void onProfileSignIn(String provider, String userId) {
        MobclickAgent.onProfileSignIn(provider, userId);
    }

    public static void onProfileSignOff() {
        MobclickAgent.onProfileSignOff();
    }


    public static void onKillProcess(Context context) {
        MobclickAgent.onKillProcess(context);
    }

}
